// Stand-in for the IDE's highlighting results of a file: highlight infos with their ranges and text attribute keys.
package com.intellij.codeInsight.daemon.impl.analysis

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.TextAttributesScheme
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

class HighlightInfoType(val attributesKey: TextAttributesKey)

class HighlightInfo(val type: HighlightInfoType, val startOffset: Int, val endOffset: Int, val forcedTextAttributes: TextAttributes? = null)

open class HighlightInfoHolder(val contextFile: PsiFile) {
  private val infos = mutableListOf<HighlightInfo>()

  fun add(info: HighlightInfo?): Boolean = info != null && infos.add(info)
  fun size(): Int = infos.size
  operator fun get(index: Int): HighlightInfo = infos[index]
  open fun getColorsScheme(): TextAttributesScheme = EditorColorsManager.getInstance().globalScheme
}

/** The Java plug-in's highlighting of names: runs [action] with a visitor that adds name highlights to the holder. */
object HighlightNamesUtil {
  @JvmStatic
  fun highlight(file: PsiFile, holder: HighlightInfoHolder, action: (PsiElementVisitor) -> Unit) = action(PsiElementVisitor())
}
