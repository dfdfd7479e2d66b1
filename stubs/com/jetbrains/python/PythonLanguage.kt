// Stand-in for the Python plug-in's language.
package com.jetbrains.python

import com.intellij.lang.Language

val PythonLanguage: Language = Language.findLanguageByID("Python")!!
