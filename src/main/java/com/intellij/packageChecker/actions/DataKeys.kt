package com.intellij.packageChecker.actions

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.packageChecker.model.Dependency

/** The dependencies selected in a view of the checker. */
val DEPENDENCY_LIST: DataKey<List<Dependency>> = DataKey.create("packageChecker.dependencyList")
