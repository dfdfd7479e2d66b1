// Stand-in for the CSS plug-in's inspection of a length unit after zero (`0px`).
package com.intellij.psi.css.inspections.style

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.TextRange
import com.intellij.psi.css.CssData
import com.intellij.psi.css.CssTerm
import com.intellij.psi.css.inspections.CssElementInspection

class CssRedundantUnitInspection : CssElementInspection<CssTerm>(CssTerm::class.java) {
  override fun check(element: CssTerm, holder: ProblemsHolder) {
    if (element.number.toDoubleOrNull() == 0.0 && element.unit.lowercase() in CssData.lengthUnits) {
      holder.registerProblem(element, TextRange(element.number.length, element.textLength), "Redundant unit after 0")
    }
  }
}
