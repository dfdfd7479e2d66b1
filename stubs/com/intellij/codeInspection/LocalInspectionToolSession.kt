// Stand-in for the IDE's session of local inspections over a range of a file.
package com.intellij.codeInspection

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

class LocalInspectionToolSession(val file: PsiFile, val priorityRange: TextRange, val restrictRange: TextRange, val minimumSeverity: HighlightSeverity?)
