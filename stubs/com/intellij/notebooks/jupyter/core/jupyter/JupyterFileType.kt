// Stand-in for the notebook layer's Jupyter language and .ipynb file type.
package com.intellij.notebooks.jupyter.core.jupyter

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType

object JupyterLanguage : Language("Jupyter")

object JupyterFileType : LanguageFileType(JupyterLanguage, "Jupyter", "ipynb")

fun FileType.isJupyterLanguage(): Boolean = (this as? LanguageFileType)?.language == JupyterLanguage
