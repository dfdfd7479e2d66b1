/*
 * Pairs a plugin name with a hyperlink action and optional suffix text.
 */
package com.intellij.ml.inline.completion.impl.configuration

import com.intellij.ui.dsl.builder.HyperlinkEventAction

data class PluginInfo(val name: String, val action: HyperlinkEventAction, val suffix: String = "")
