// Stand-in for the CSS plug-in's inspections of invalid CSS: values, functions, element and pseudo selectors, media features, imports.
package com.intellij.psi.css.inspections.invalid

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.css.CssAtRule
import com.intellij.psi.css.CssData
import com.intellij.psi.css.CssDeclaration
import com.intellij.psi.css.CssFile
import com.intellij.psi.css.CssFunction
import com.intellij.psi.css.CssMediaFeature
import com.intellij.psi.css.CssPseudoSelector
import com.intellij.psi.css.CssSimpleSelector
import com.intellij.psi.css.inspections.CssElementInspection

/** A value outside the keyword set of a keyword property. */
class CssInvalidPropertyValueInspection : CssElementInspection<CssDeclaration>(CssDeclaration::class.java) {
  override fun check(element: CssDeclaration, holder: ProblemsHolder) {
    val allowed = CssData.keywordValues[element.propertyName.lowercase()] ?: return
    val value = element.value.lowercase()
    if (value.isNotEmpty() && value !in allowed && value !in CssData.wideKeywords && !value.startsWith("var(")) {
      holder.registerProblem(element, "Invalid value '${element.value}' of property '${element.propertyName}'")
    }
  }
}

class CssInvalidFunctionInspection : CssElementInspection<CssFunction>(CssFunction::class.java) {
  override fun check(element: CssFunction, holder: ProblemsHolder) {
    if (element.name.lowercase() !in CssData.functions && !element.name.startsWith("-")) holder.registerProblem(element, "Unknown function '${element.name}'")
  }
}

class CssInvalidHtmlTagReferenceInspection : CssElementInspection<CssSimpleSelector>(CssSimpleSelector::class.java) {
  override fun check(element: CssSimpleSelector, holder: ProblemsHolder) {
    if (element.elementName.lowercase() !in CssData.htmlElements) holder.registerProblem(element, "Unknown HTML tag '${element.elementName}'")
  }
}

class CssInvalidPseudoSelectorInspection : CssElementInspection<CssPseudoSelector>(CssPseudoSelector::class.java) {
  override fun check(element: CssPseudoSelector, holder: ProblemsHolder) {
    val known = if (element.isPseudoElement) CssData.pseudoElements else CssData.pseudoClasses + CssData.pseudoElements
    if (element.name.isNotEmpty() && element.name.lowercase() !in known) holder.registerProblem(element, "Unknown pseudo selector '${element.name}'")
  }
}

class CssInvalidMediaFeatureInspection : CssElementInspection<CssMediaFeature>(CssMediaFeature::class.java) {
  override fun check(element: CssMediaFeature, holder: ProblemsHolder) {
    if (element.name.lowercase() !in CssData.mediaFeatures) holder.registerProblem(element, "Unknown media feature '${element.name}'")
  }
}

/** `@import` after other rules is ignored by browsers. */
class CssInvalidImportInspection : CssElementInspection<CssAtRule>(CssAtRule::class.java) {
  override fun check(element: CssAtRule, holder: ProblemsHolder) {
    if (element.name != "import") return
    val file = element.parent as? CssFile ?: return
    if (file.children.takeWhile { it !== element }.any { it !is CssAtRule || it.name != "import" && it.name != "charset" }) {
      holder.registerProblem(element, "@import is ignored after other rules")
    }
  }
}
