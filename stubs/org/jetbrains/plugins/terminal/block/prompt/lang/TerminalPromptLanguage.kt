// Stand-in for the Terminal plug-in's language.
package org.jetbrains.plugins.terminal.block.prompt.lang

import com.intellij.lang.Language

/** The language as the host registers it, under id "TerminalPrompt". */
val TerminalPromptLanguage: Language = Language.findLanguageByID("TerminalPrompt")!!
