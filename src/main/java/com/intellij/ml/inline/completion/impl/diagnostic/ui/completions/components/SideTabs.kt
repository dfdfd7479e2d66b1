/*
 * Shows a two-pane view with a list of tab IDs on the left and, on the right, the component of the
 * selected tab or a "no data" placeholder. Tabs live in an insertion-ordered map keyed by TabID,
 * plus a list model that holds the visible rows. insert adds to both, while update replaces only
 * the map entry, so the row stays where it is. Changing the selection swaps the right pane's
 * content. Each change then revalidates and repaints the splitter.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import java.awt.BorderLayout
import java.awt.Component
import java.util.LinkedHashMap
import java.util.Locale
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer

class SideTabs {

    private val tabsComponents: MutableMap<TabID, TabComponent> = LinkedHashMap()
    private val tabsListModel = DefaultListModel<TabID>()

    private val noDataPanel = panel {
        row {
            label(MLCompletionMessageBundle.message("ml.completion.diagnostics.no.data.label"))
                .applyToComponent {
                    font = JBFont.h0()
                    foreground = UIUtil.getInactiveTextColor()
                }.align(Align.CENTER)
            resizableRow()
        }
    }

    /**
     * completionCurrentPanel is declared below, but this listener reads it only when the selection
     * changes, not while the list is built.
     */
    private val tabView = JBList(tabsListModel).apply {
        cellRenderer = TabRenderer()
        addListSelectionListener {
            completionCurrentPanel.removeAll()
            // A tab that is disabled, or has a null component, or has no map entry, shows
            // noDataPanel instead.
            completionCurrentPanel.add(tabsComponents[selectedValue]?.takeIf { it.isEnabled.get() }?.component ?: noDataPanel, BorderLayout.CENTER)
            refresh()
        }
    }

    private val completionCurrentPanel = BorderLayoutPanel()

    /**
     * Horizontal split, with the tab list taking a quarter of the width.
     */
    val component: JComponent = object : OnePixelSplitter(false, 0.25f) {
        init {
            firstComponent = JBScrollPane(tabView)
            secondComponent = JBScrollPane(completionCurrentPanel)
        }
    }

    data class TabID(@NonNls val id: String) {

        companion object {
            /**
             * Lowercases the title, splits it on spaces, drops blank pieces and joins them with
             * dots, so "Model  Output" becomes "model.output".
             */
            internal fun ofTitle(title: String): TabID = TabID(
                title
                    .lowercase(Locale.ROOT)
                    .split(" ")
                    .filter { it.isNotBlank() }
                    .joinToString(".")
            )
        }

    }

    interface TabComponent {
        @get:Nls val title: String

        val isEnabled: ObservableProperty<Boolean>

        val component: JComponent?
    }

    /**
     * No duplicate check: inserting an existing id adds a second list row, and the map keeps only
     * the newer component.
     */
    fun insert(id: TabID, component: TabComponent) {
        tabsComponents[id] = component
        tabsListModel.addElement(id)
        refresh()
    }

    fun insert(component: TabComponent) {
        val id = TabID.ofTitle(component.title)
        insert(id, component)
    }

    /**
     * Only the map changes, so an id never passed to insert gets no row.
     */
    fun update(id: TabID, component: TabComponent) {
        tabsComponents[id] = component
        refresh()
    }

    suspend fun selectLastEnabled() {
        // Takes the enabled tab nearest the end of the list. If none is enabled, the selection is
        // left unchanged. Setting the selection fires the listener above, which swaps the right
        // pane.
        tabsListModel.elements().toList().lastOrNull { tabsComponents[it]?.isEnabled?.get() == true }?.let {
            withContext(Dispatchers.EDT) {
                tabView.setSelectedValue(it, true)
            }
        }
        refresh()
    }

    private inner class TabRenderer : ListCellRenderer<TabID> {

        override fun getListCellRendererComponent(list: JList<out TabID>, value: TabID, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component? {
            // Ids with no map entry return no cell component.
            val component = tabsComponents[value] ?: return null

            // A new panel is built on every call, so it reflects the tab's current title and
            // enabled state.
            val panel = panel {
                row {
                    label(component.title).resizableColumn()
                }
            }

            panel.isEnabled = component.isEnabled.get()
            panel.border = JBUI.Borders.empty(0, 4)
            panel.background = UIUtil.getListBackground(isSelected, cellHasFocus)
            panel.foreground = UIUtil.getListForeground(isSelected, cellHasFocus)

            return panel
        }

    }

    private fun refresh() {
        component.let {
            it.revalidate()
            it.repaint()
        }
    }

}
