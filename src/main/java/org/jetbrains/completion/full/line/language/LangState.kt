package org.jetbrains.completion.full.line.language

/**
 * The user's settings of one language, stored per language id in the general state.
 */
data class LangState(var enabled: Boolean = true)
