// Stand-in for the Python plug-in's pyproject.toml helpers.
package com.intellij.python.pyproject

import com.intellij.psi.PsiElement
import org.toml.lang.psi.TomlKeyValue
import org.toml.lang.psi.TomlValue

/** The value of the key [key] among the element's own key-values (a table's or an inline table's). */
fun PsiElement.findTomlValueByKey(key: String): TomlValue? =
  children.filterIsInstance<TomlKeyValue>().firstOrNull { it.key.text == key }?.value
