/*
 * Provides a shared panel padding and a label factory whose text and visibility follow an
 * observable string. The label is hidden while the value is null and shows the string otherwise.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.bind
import com.intellij.openapi.observable.util.bindVisible
import com.intellij.openapi.observable.util.transform
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.UIUtil.ComponentStyle
import org.jetbrains.annotations.Nls
import javax.swing.JLabel

val PANEL_PADDING: JBEmptyBorder = JBUI.Borders.empty(8, 16)

fun label(
    @Nls text: ObservableProperty<String>,
    style: ComponentStyle,
    isGray: Boolean = false
): JLabel {
    return JLabel("")
        .also { UIUtil.applyStyle(style, it) }
        .bindVisible(text.transform { it != null })
        .bind(text.transform { it ?: "?" })
        .apply {
            // The gray colour is set once here, not bound to any property.
            if (isGray) {
                foreground = UIUtil.getInactiveTextColor()
            }
        }
}
