// Stand-in for the IDE's formatting service: this host has no language formatters, so text is left as typed.
package com.intellij.formatting.service

import com.intellij.formatting.FormatTextRanges
import com.intellij.psi.PsiFile

interface FormattingService {
  fun formatRanges(file: PsiFile, ranges: FormatTextRanges, canChangeWhiteSpaceOnly: Boolean, quickFormat: Boolean)
}

object FormattingServiceUtil {
  @JvmStatic
  fun findService(file: PsiFile, formatting: Boolean, quickFormat: Boolean): FormattingService = object : FormattingService {
    override fun formatRanges(file: PsiFile, ranges: FormatTextRanges, canChangeWhiteSpaceOnly: Boolean, quickFormat: Boolean) {}
  }
}
