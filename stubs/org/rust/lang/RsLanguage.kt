// Stand-in for the Rust plug-in's language.
package org.rust.lang

import com.intellij.lang.Language

/** The language as the host registers it, under id "Rust". */
val RsLanguage: Language = Language.findLanguageByID("Rust")!!
