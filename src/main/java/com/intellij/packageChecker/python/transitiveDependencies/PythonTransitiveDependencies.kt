package com.intellij.packageChecker.python.transitiveDependencies

import com.intellij.openapi.module.Module
import com.intellij.packageChecker.model.Dependency

/**
 * The installed Python packages of a module, each with the packages it requires.
 */
internal abstract class PythonTransitiveDependencies {
  /**
   * Each returned dependency holds the packages it requires in its dependencies.
   */
  abstract fun obtainGraph(module: Module): Set<Dependency>
}
