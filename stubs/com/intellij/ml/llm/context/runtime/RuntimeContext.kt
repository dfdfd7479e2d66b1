// Stand-in for the AI core plug-in's runtime context: the variables a paused debugger session shows, as text.
package com.intellij.ml.llm.context.runtime

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.PrivacySafe
import com.intellij.xdebugger.impl.XDebugSessionImpl

/** One `name = value` line per variable of the current frame; null when it has none. */
suspend fun collectCurrentVariables(session: XDebugSessionImpl): PSString? =
  session.frameVariables.takeIf { it.isNotEmpty() }?.entries?.joinToString("\n") { "${it.key} = ${it.value}" }?.let { PrivacySafe(it) }
