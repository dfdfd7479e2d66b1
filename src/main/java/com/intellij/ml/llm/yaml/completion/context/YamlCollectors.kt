/*
 * Holds the YAML-only language set passed to the shared context strategies.
 */
package com.intellij.ml.llm.yaml.completion.context

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet

val supportedLanguages: LanguageSet by lazy { LanguageSet.of(Language.YAML) }
