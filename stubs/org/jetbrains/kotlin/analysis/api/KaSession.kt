// Stand-in for the Kotlin analysis API's session. The Kotlin compiler front end is not here: a session finds no diagnostics.
package org.jetbrains.kotlin.analysis.api

import org.jetbrains.kotlin.analysis.api.components.KaDiagnosticCheckerFilter
import org.jetbrains.kotlin.analysis.api.diagnostics.KaDiagnosticWithPsi
import org.jetbrains.kotlin.psi.KtFile

interface KaSession {
  fun KtFile.collectDiagnostics(filter: KaDiagnosticCheckerFilter): Collection<KaDiagnosticWithPsi<*>> = emptyList()
}
