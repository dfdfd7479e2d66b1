// Stand-in for the Kotlin analysis API's session provider: one plain session per project.
package org.jetbrains.kotlin.analysis.api.session

import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.psi.KtElement

class KaSessionProvider private constructor(val project: Project) {
  private val session = object : KaSession {}

  fun getAnalysisSession(useSiteElement: KtElement): KaSession = session
  fun beforeEnteringAnalysis(session: KaSession, useSiteElement: KtElement) {}
  fun afterLeavingAnalysis(session: KaSession, useSiteElement: KtElement) {}
  fun handleAnalysisException(throwable: Throwable, session: KaSession, useSiteElement: KtElement): Nothing = throw throwable

  companion object {
    /**
     * Each call makes a new provider with its own session, unlike the IDE's one service per
     * project.
     */
    @JvmStatic fun getInstance(project: Project): KaSessionProvider = KaSessionProvider(project)
  }
}
