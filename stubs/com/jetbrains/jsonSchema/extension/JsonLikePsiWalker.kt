// Stand-in for the JSON-schema plug-in's walkers over JSON-like PSI.
package com.jetbrains.jsonSchema.extension

import com.intellij.psi.PsiElement

interface JsonValueAdapter {
  val isStringLiteral: Boolean
  val delegate: PsiElement
}

interface JsonPropertyAdapter {
  val name: String?
}

interface JsonLikePsiWalker {
  fun createValueAdapter(element: PsiElement): JsonValueAdapter? = null
  fun getParentPropertyAdapter(element: PsiElement): JsonPropertyAdapter? = null
}
