/*
 * Service that owns a coroutine scope for diagnostics UI updates; the scope is a child of the
 * injected scope and is cancelled when the service is disposed.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

@Service
internal class DiagnosticsUpdateService(cs: CoroutineScope) : Disposable {

    val diagnosticsScope: CoroutineScope = cs.childScope("MLCompletionsDiagnosticsScope")

    companion object {
        fun getInstance(): DiagnosticsUpdateService = service()

        val instance: DiagnosticsUpdateService
            // JvmName gives Java callers an instance() method for this property.
            @JvmName("instance") get() = getInstance()
    }

    override fun dispose() {
        // Cancels every coroutine launched in the child scope while the parent scope stays active.
        diagnosticsScope.cancel()
    }
}
