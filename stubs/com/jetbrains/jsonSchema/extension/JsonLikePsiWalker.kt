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
  /**
   * Null here; the plug-in's JSON walker returns adapters.
   */
  fun createValueAdapter(element: PsiElement): JsonValueAdapter? = null
  fun getParentPropertyAdapter(element: PsiElement): JsonPropertyAdapter? = null

  companion object {
    private val JSON = object : JsonLikePsiWalker {}

    /** The walker of [element]'s language: the JSON one for JSON files, none for others. */
    @JvmStatic
    fun getWalker(element: PsiElement, schemaObject: com.jetbrains.jsonSchema.impl.JsonSchemaObject?): JsonLikePsiWalker? =
      JSON.takeIf { element.containingFile is com.intellij.json.psi.JsonFile }
  }
}
