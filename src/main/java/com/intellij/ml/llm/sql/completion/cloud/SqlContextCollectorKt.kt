/*
 * Lazily builds, on first access, a language set holding only SQL.
 */
@file:JvmName("SqlContextCollectorKt")

package com.intellij.ml.llm.sql.completion.cloud

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet

internal val sqlLanguages: LanguageSet by lazy {
  LanguageSet.of(Language.createLanguage("SQL"))
}
