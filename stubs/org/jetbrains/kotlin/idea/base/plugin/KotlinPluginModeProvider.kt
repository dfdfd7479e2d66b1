// Stand-in for the Kotlin plug-in's mode: the K2 front end.
package org.jetbrains.kotlin.idea.base.plugin

object KotlinPluginModeProvider {
  @JvmStatic fun isK1Mode(): Boolean = false
  @JvmStatic fun isK2Mode(): Boolean = true
}
