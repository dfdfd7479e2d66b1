/*
 * Immutable row data for one language in the settings UI, with its local model descriptor.
 */
package org.jetbrains.completion.full.line.impl.settings.ui

import com.intellij.lang.Language

import org.jetbrains.completion.full.line.LocalModelDescriptor

data class LangInfo(
    val language: Language,
    val descriptor: LocalModelDescriptor?,
    val preferredIdx: Int,
    val bundled: Boolean
)
