// Stand-in for the thin client's connection to its backend: the protocol is the backend stand-in's plug-in model.
package com.jetbrains.thinclient.connection

import com.intellij.openapi.project.Project
import com.intellij.platform.plugins.shared.split.BackendPluginModelApi

fun Project.getProtocol(): BackendPluginModelApi = BackendPluginModelApi.getInstance()
