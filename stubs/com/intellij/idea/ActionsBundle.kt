// Stand-in for the IDE's action texts.
package com.intellij.idea

object ActionsBundle {
  private val texts = mapOf("action.RevealIn.name.other" to "Reveal in {0}")

  @JvmStatic fun message(key: String, vararg params: Any?): String =
    java.text.MessageFormat(texts[key] ?: key).format(params)
}
