// Stand-in for the Python plug-in's language.
package com.jetbrains.python

import com.intellij.lang.Language

object PythonLanguage : Language("Python")
