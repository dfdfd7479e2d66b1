// Stand-in for the Kotlin analysis API's choice of diagnostic checkers.
package org.jetbrains.kotlin.analysis.api.components

enum class KaDiagnosticCheckerFilter { ONLY_COMMON_CHECKERS, ONLY_EXTENDED_CHECKERS, EXTENDED_AND_COMMON_CHECKERS }
