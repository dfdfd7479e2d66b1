/*
 * Runs a caller-supplied block inside a Kotlin Analysis API session for a file and brackets it
 * with the provider's enter and leave hooks. Any throwable goes to the provider's exception
 * handler, whose return value is passed back as the result. Because the class implements () -> R,
 * it can be passed anywhere a plain function is expected.
 */
package com.intellij.ml.inline.completion.kotlin.correctness

import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.session.KaSessionProvider
import org.jetbrains.kotlin.psi.KtFile

internal class AnalyzeCopyAction<R>(
  private val containingFile: KtFile,
  private val action: KaSession.() -> R,
) : () -> R {
  override fun invoke(): R {
    val provider = KaSessionProvider.getInstance(containingFile.project)
    val session = provider.getAnalysisSession(containingFile)

    provider.beforeEnteringAnalysis(session, containingFile)

    return try {
      // A fresh lock object; no other thread contends for it.
      synchronized(Any()) {
        action(session)
      }
    }
    catch (e: Throwable) {
      provider.handleAnalysisException(e, session, containingFile)
    }
    finally {
      // The leave hook runs after both success and failure, so it always pairs with the enter
      // hook.
      provider.afterLeavingAnalysis(session, containingFile)
    }
  }
}
