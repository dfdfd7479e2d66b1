// Stand-in for the IDE's execution message bundle: the few texts the plug-in shows from it.
package com.intellij.execution

import java.text.MessageFormat

object ExecutionBundle {
  private val texts = mapOf(
    "environment.variables.fragment.hint" to "Separate variables with semicolons: VAR=value; VAR1=value1",
    "service.view.delete.confirmation" to "Delete {0}?",
  )

  @JvmStatic fun message(key: String, vararg params: Any?): String =
    texts[key]?.let { MessageFormat(it).format(params) } ?: "!$key!"
}
