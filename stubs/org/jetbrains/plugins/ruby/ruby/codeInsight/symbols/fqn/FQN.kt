// Stand-in for the Ruby plug-in's fully qualified names of classes, modules and methods.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn

data class FQN(val path: List<String>) {
  override fun toString(): String = path.joinToString("::")

  companion object {
    @JvmField val INVALID: FQN = FQN(emptyList())
  }
}
