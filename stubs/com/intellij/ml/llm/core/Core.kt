// Stand-in for the AI core plug-in's branding, prompt ids and its gate on the assistant.
package com.intellij.ml.llm.core

import ai.grazie.model.llm.prompt.LLMPromptID
import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.ImageIcon

object AIAssistantBranding {
  const val name: String = "AI Assistant"
  val Logo16Colored: Icon = ImageIcon()
}

val COMPLETION_INLINE_PROMPT_ID: LLMPromptID = LLMPromptID("ij.completion.inline")

@Suppress("UNUSED_PARAMETER")
fun isAssistantAllowed(project: Project?): Boolean = true
