package com.intellij.platform.plugins.frontend.split

import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO

/** The plugins to install on each side in one sync. */
class SyncTask(val clientInstall: List<PluginUiModel>, val backendInstall: List<PluginUpdateDTO>)
