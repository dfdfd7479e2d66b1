// Stand-in for the AI core plug-in's coroutine scopes: the application's and the project's.
package com.intellij.ml.llm.core.chat.services

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

object AIAssistantServiceScope {
  fun getScope(): CoroutineScope = ApplicationManager.getApplication().coroutineScope

  fun getScope(project: Project): CoroutineScope = project.coroutineScope
}
