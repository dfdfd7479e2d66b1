// Stand-in for the Kotlin analysis API's diagnostics of a file.
package org.jetbrains.kotlin.analysis.api.diagnostics

import com.intellij.psi.PsiElement

enum class KaSeverity { ERROR, WARNING, INFO }

interface KaDiagnosticWithPsi<P : PsiElement> {
  val psi: P
  val severity: KaSeverity
  val factoryName: String
  val defaultMessage: String
}
