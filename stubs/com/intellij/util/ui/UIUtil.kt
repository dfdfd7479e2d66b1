// Stand-in for the IDE's UI helpers: list colors, inactive text, component styles, borders and fonts.
package com.intellij.util.ui

import java.awt.Color
import javax.swing.JComponent
import javax.swing.UIManager
import javax.swing.border.EmptyBorder

object UIUtil {
  enum class ComponentStyle { LARGE, REGULAR, SMALL, MINI }

  /**
   * hasFocus is ignored in both list colors here, while the IDE gives a selected list without
   * focus other selection colors.
   */
  @JvmStatic fun getListBackground(isSelected: Boolean, hasFocus: Boolean): Color =
    if (isSelected) UIManager.getColor("List.selectionBackground") ?: Color(0x2675BF) else UIManager.getColor("List.background") ?: Color.WHITE

  @JvmStatic fun getListForeground(isSelected: Boolean, hasFocus: Boolean): Color =
    if (isSelected) UIManager.getColor("List.selectionForeground") ?: Color.WHITE else UIManager.getColor("List.foreground") ?: Color.BLACK

  @JvmStatic fun <T> findComponentOfType(parent: javax.swing.JComponent?, type: Class<T>): T? {
    if (parent == null) return null
    if (type.isInstance(parent)) return type.cast(parent)
    return parent.components.filterIsInstance<javax.swing.JComponent>().firstNotNullOfOrNull { findComponentOfType(it, type) }
  }

  @JvmStatic fun getInactiveTextColor(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY

  @JvmStatic fun getLabelInfoForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY

  @JvmStatic fun applyStyle(style: ComponentStyle, component: JComponent) {
    val size = when (style) { ComponentStyle.LARGE -> 15f; ComponentStyle.REGULAR -> 13f; ComponentStyle.SMALL -> 11f; ComponentStyle.MINI -> 9f }
    component.font = component.font?.deriveFont(size)
  }
}

open class JBEmptyBorder(top: Int, left: Int, bottom: Int, right: Int) : EmptyBorder(top, left, bottom, right)

object JBInsets {
  @JvmStatic fun emptyInsets(): java.awt.Insets = java.awt.Insets(0, 0, 0, 0)
}

object JBFont {
  /** A font that gives its bold and plain variants. */
  class Font(font: java.awt.Font) : java.awt.Font(font) {
    fun asBold(): Font = Font(deriveFont(BOLD))
    fun asPlain(): Font = Font(deriveFont(PLAIN))
  }

  private fun label(size: Float, style: Int = java.awt.Font.PLAIN): Font =
    Font((UIManager.getFont("Label.font") ?: java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 13)).deriveFont(style, size))
  @JvmStatic fun h1(): Font = label(20f, java.awt.Font.BOLD)
  @JvmStatic fun h2(): Font = label(18f)
  @JvmStatic fun h3(): Font = label(16f)
  @JvmStatic fun h4(): Font = label(14f, java.awt.Font.BOLD)
  @JvmStatic fun small(): java.awt.Font = (UIManager.getFont("Label.font") ?: java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 12)).let { it.deriveFont(it.size2D - 1) }
  @JvmStatic fun h0(): Font = label(25f, java.awt.Font.BOLD)
}
