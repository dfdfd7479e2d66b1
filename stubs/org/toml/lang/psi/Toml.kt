// Stand-in for the TOML plug-in's PSI types; no TOML parser is here, so .lock and .toml files are plain text and these types have no instances.
package org.toml.lang.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface TomlFile : PsiFile
interface TomlValue : PsiElement
interface TomlKey : PsiElement
interface TomlKeyValue : PsiElement {
  val key: TomlKey
  val value: TomlValue?
}
interface TomlTableBase : PsiElement
interface TomlTable : TomlTableBase
interface TomlArrayTable : TomlTableBase
interface TomlArray : TomlValue {
  val elements: List<TomlValue>
}
