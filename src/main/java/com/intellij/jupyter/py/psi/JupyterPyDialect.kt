package com.intellij.jupyter.py.psi

import com.intellij.jupyter.core.jupyter.lang.JupyterDialectProvider
import com.intellij.lang.Language

/** Python as a notebook's code cells hold it (Python with the kernel's magics). */
object JupyterPyDialect : Language(findLanguageByID("Python"), "Jupyter")

/** Promotes a Python notebook's language to [JupyterPyDialect]. */
class JupyterPyDialectProvider : JupyterDialectProvider {
  /**
   * Any language of kind Python, dialects included, becomes this dialect; others give null.
   */
  override fun getDialect(language: Language): Language? = JupyterPyDialect.takeIf { language.isKindOf("Python") }
}
