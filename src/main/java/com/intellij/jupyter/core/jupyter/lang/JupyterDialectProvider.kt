package com.intellij.jupyter.core.jupyter.lang

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName

/** Maps a notebook's language to the dialect its cells are edited in (e.g. Python with magics). */
interface JupyterDialectProvider {
  fun getDialect(language: Language): Language?

  fun getDefaultDialect(): Language? = null

  companion object {
    val EP_NAME: ExtensionPointName<JupyterDialectProvider> = ExtensionPointName("com.intellij.jupyter.dialectProvider")

    /**
     * The first extension, in extension order, that gives a dialect wins; Language.ANY when none
     * does.
     */
    fun getDefaultDialect(): Language = EP_NAME.extensionList.firstNotNullOfOrNull { it.getDefaultDialect() } ?: Language.ANY

    /**
     * With no extension providing one, the language is its own dialect.
     */
    fun provideDialect(language: Language): Language = EP_NAME.extensionList.firstNotNullOfOrNull { it.getDialect(language) } ?: language
  }
}
