/*
 * Builds a popup where the user edits grid filter conditions, one row per condition, all joined by
 * one shared FilterOperator that starts as AND. createPopUp rebuilds the rows from an applied
 * FilterExpression. The rows are kept twice, in the same order: as panels in panelWithFilters and
 * as DSSingleFilterExpression objects in currentFiltersFlatExpression. getFilters folds that list
 * and the operator back into one expression. Callers wire the buttons through the addOn* methods.
 * An apply action should be registered before the popup opens, because Enter runs the stored one.
 */
package com.intellij.scientific.tables.panel.filtering

import com.intellij.CommonBundle
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.observable.util.operation
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterExpression
import com.intellij.scientific.tables.api.FilterOperator
import com.intellij.scientific.tables.panel.defaultStyle
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.util.preferredHeight
import com.intellij.ui.util.preferredWidth
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.KeyEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

class DSFilterView(private val grid: DataGrid,
                   columnsFromStart: List<GridColumn>,
                   private val comparisonTypes: List<FilterComparisonType>) {
  
  /**
   * Mutable copy, so columns added to the table later can be offered. The same list object is
   * handed to every row created afterwards.
   */
  private val columns = columnsFromStart.toMutableList()
  private val propertyGraph = PropertyGraph()
  /**
   * Index i here must match child i of panelWithFilters. Each row's action group and leading panel
   * are chosen by that index.
   */
  private val currentFiltersFlatExpression = ArrayList<DSSingleFilterExpression>()
  /**
   * One operator for the whole expression. The combobox on row 1 writes it, and the labels on rows
   * 2 and later read it.
   */
  private val currentOperatorPropertyGraph = propertyGraph.property(FilterOperator.AND)
  
  private val cancelButton = JButton(CommonBundle.getCancelButtonText())
  private val applyButton = JButton(CommonBundle.getApplyButtonText()).apply { defaultStyle() }
  private val deleteButton = JButton(DSTableBundle.message("ds.TableFiltering.FilterView.panel.delete"))
  
  private val addFilterLink = HyperlinkLabel(DSTableBundle.message("ds.TableFiltering.FilterView.panel.addFilter"))
  
  private val panelWithFilters = JPanel(VerticalLayout(10)).apply { border = JBUI.Borders.empty(10) }
  
  private var popUp: JBPopup? = null
  /**
   * Kept separately from the button listener so the Enter key handler in createPopUp can run the
   * same action.
   */
  private var applyAction: (() -> Unit)? = null
  
  private val minPopupSize = JBDimension(DSFilteringPanelSettings.MIN_POPUP_WIDTH, DSFilteringPanelSettings.MIN_POPUP_HEIGHT)
  
  fun addOnApplyAction(action: () -> Unit) {
    applyAction = action
    applyButton.addActionListener { action() }
  }
  
  fun addOnDeleteAction(action: () -> Unit) {
    deleteButton.addActionListener { action() }
  }
  
  fun addOnCancelAction(action: () -> Unit) {
    cancelButton.addActionListener { action() }
  }
  
  fun addOnAddFilterAction(action: () -> Unit) {
    addFilterLink.addHyperlinkListener { action() }
  }
  
  /**
   * Rows created after this call can pick the new columns. Rows already built only see them if
   * they kept the shared list.
   */
  fun columnsAddedToTable(addedColumns: List<GridColumn>) {
    columns.addAll(addedColumns)
  }
  
  /**
   * The operator applies to every pair of neighbouring rows, because the flat list holds only one
   * operator.
   */
  fun getFilters(): FilterExpression? {
    return FilterExpression.fromFlatExpression(
      currentFiltersFlatExpression.map { it.filterSingleExpression },
      currentOperatorPropertyGraph.get())
  }
  
  /**
   * Empties the model list only. Panels already in panelWithFilters stay until the next rebuild.
   */
  fun clearFilters() {
    currentFiltersFlatExpression.clear()
  }
  
  /**
   * Dropping the reference makes isPopupOpened false and stops later row additions from resizing a
   * dead popup.
   */
  fun closePopUp() {
    popUp?.cancel()
    popUp = null
  }
  
  /**
   * True only while a popup exists and has not been disposed.
   */
  fun isPopupOpened() = popUp?.isDisposed?.not() ?: false
  
  /**
   * A non-null appliedFilters means a filter is active. Only then is the Delete button shown.
   */
  fun createPopUp(appliedFilters: FilterExpression?): JBPopup {
    val thisPanel = JPanel(BorderLayout())
    thisPanel.border = JBUI.Borders.empty(10)
    updatePanelWithFilters(appliedFilters)
    
    val scrollPane = JBScrollPane(panelWithFilters)
    scrollPane.border = BorderFactory.createEmptyBorder()
    thisPanel.add(scrollPane, BorderLayout.CENTER)
    thisPanel.add(createPanelWithButtons(appliedFilters != null), BorderLayout.SOUTH)
    
    // The key handler must refer to the popup, which is not built until the builder chain
    // finishes.
    lateinit var mainPopup: JBPopup
    val builder = JBPopupFactory.getInstance()
      .createComponentPopupBuilder(thisPanel, null)
      .setProject(grid.project)
      .setRequestFocus(true)
      .setResizable(true)
      .setMovable(true)
      .setCancelOnClickOutside(false)
      .setTitle(DSTableBundle.message("ds.TableFiltering.FilterView.panel.name"))
      .setMinSize(minPopupSize)
    
    // Returning true consumes Enter. It runs the registered apply action and closes the popup with
    // an OK result.
    mainPopup = builder.setKeyEventHandler { event ->
      if (event?.keyCode == KeyEvent.VK_ENTER) {
        applyAction?.invoke()
        mainPopup.closeOk(event)
        true
      } else false
    }
      .setLocateWithinScreenBounds(false)
      .createPopup().apply {
        this.canClose()
        // The first size shows at most five rows; taller content scrolls.
        computePopupSize(this)?.let { this.size = it }
      }
    popUp = mainPopup
    return mainPopup
  }
  
  private fun createPanelWithButtons(toDisplayDeleteButton: Boolean): JPanel {
    return panel {
      row {
        cell(addFilterLink).align(AlignX.LEFT)
        // An empty resizable cell takes the spare width, pushing the buttons to the right edge.
        label("").resizableColumn()
        if (toDisplayDeleteButton) {
          cell(deleteButton).align(AlignX.RIGHT).gap(RightGap.SMALL)
        }
        cell(cancelButton).align(AlignX.RIGHT).gap(RightGap.SMALL)
        cell(applyButton).align(AlignX.RIGHT).gap(RightGap.SMALL)
      }
    } as JPanel
  }
  
  /**
   * Rebuilds both the panels and the model list, so every row gets a fresh index and leading
   * panel. A null expression yields one default row. Rows that cannot be created because there are
   * no columns are skipped.
   */
  private fun updatePanelWithFilters(filters: FilterExpression?) {
    panelWithFilters.removeAll()
    currentFiltersFlatExpression.clear()
    if (filters == null) {
      addNewFilter()
    }
    else filters.getFlatFilterExpression().forEachIndexed { index, filter ->
      val oneFilter = createSingleFilterExpression(index, filter)
      if (oneFilter != null) {
        panelWithFilters.add(oneFilter.createPanel())
        currentFiltersFlatExpression.add(oneFilter)
      }
    }
  }
  
  /**
   * The new row's index is the current list size, so it always goes at the end.
   */
  fun addNewFilter() {
    val singleFilterExpression = createSingleFilterExpression(currentFiltersFlatExpression.size, null) ?: return
    
    val newFilterPanel = singleFilterExpression.createPanel()
    panelWithFilters.add(newFilterPanel)
    currentFiltersFlatExpression.add(singleFilterExpression)
    // Resize only a live popup. After a cancel, the reference may still point at a disposed one.
    popUp?.apply {
      if (!isDisposed) {
        computePopupSize(this)?.let { size = it }
      }
    }
    
    panelWithFilters.validate()
    // validate() lays the new panel out first, so its bounds are real when it is scrolled into
    // view.
    panelWithFilters.scrollRectToVisible(newFilterPanel.bounds)
  }
  
  private fun createSingleFilterExpression(
    index: Int,
    filter: FilterExpression.SingleExpression?,
  ): DSSingleFilterExpression? {
    // With no columns there is nothing to filter on, so callers add no row.
    if (columns.isEmpty()) return null
    val firstPanel = createFirstPanel(index)
    // A blank row defaults to the first column, EQUALS and an empty value.
    val initialSingleExpression = filter ?: FilterExpression.SingleExpression(columns[0], FilterComparisonType.EQUALS, "")
    return DSSingleFilterExpression(grid, columns, comparisonTypes, firstPanel, computeLeftGapForFirstPanel(firstPanel),
                                    DefaultActionGroup(DuplicateRemoveActionGroup(index)), propertyGraph, initialSingleExpression)
  }
  
  /**
   * Row 0 reads "where". Row 1 holds the editable operator, and later rows only echo it. Example:
   * three rows show where, a combobox, then a label.
   */
  private fun createFirstPanel(index: Int) = when (index) {
    0 -> createFirstPanelWhereLabel()
    1 -> createFirstPanelOperatorCombobox(currentOperatorPropertyGraph)
    else -> createFirstPanelOperatorLabel(currentOperatorPropertyGraph)
  }
  
  private fun createFirstPanelWhereLabel(): DialogPanel {
    return panel {
      row {
        label(DSTableBundle.message("ds.TableFiltering.FilterView.panel.where"))
      }
    }
  }
  
  private fun createFirstPanelOperatorCombobox(operator: GraphProperty<FilterOperator>): JPanel {
    return panel {
      row {
        comboBox(FilterOperator.entries,
                 SimpleListCellRenderer.create("") { DSFilterViewCreateFirstPanelOperatorComboboxClosure1x1x1(it) })
          .bindItem(operator)
      }
    } as JPanel
  }
  
  private fun createFirstPanelOperatorLabel(currentOperator: GraphProperty<FilterOperator>): JPanel {
    return panel {
      row {
        // bindText through operation makes the label update whenever the shared operator property
        // changes.
        label(currentOperator.get().displayName)
          .bindText(operation(currentOperator) { currentOperator.get().displayName })
      }
    } as JPanel
  }
  
  /**
   * Height uses the first row as the per-row height and adjusts the content's preferred height.
   * Example with 40px rows: a closed popup with 7 rows and preferred height 500 gets 500 − 2×40 =
   * 420. A visible popup with 3 rows gets preferred height + 40.
   */
  private fun computePopupSize(currentPopup: JBPopup): Dimension? {
    val popupPreferredSize = currentPopup.content.preferredSize ?: return null
    val firstFilter = panelWithFilters.getComponent(0) as? JComponent ?: return null
    val oneFilterHeight = firstFilter.preferredHeight
    
    val filtersNumber = currentFiltersFlatExpression.size
    // While the popup is visible and has fewer than five rows, it grows by one row to make room
    // for the row just added. From five rows on, its height stays and the list scrolls.
    val newPopupHeight = if (currentPopup.isVisible) {
      if (filtersNumber < 5) {
        popupPreferredSize.height + oneFilterHeight
      }
      else popupPreferredSize.height
    }
    else {
      if (filtersNumber < 5) {
        popupPreferredSize.height
      }
      else {
        val numberOfExtraFilters = filtersNumber - 5
        popupPreferredSize.height - (oneFilterHeight * numberOfExtraFilters)
      }
    }
    return Dimension(popupPreferredSize.width, newPopupHeight)
  }
  
  /**
   * The width gap between an operator combobox panel and this row's leading panel. It is handed to
   * the row as the left gap for its leading panel. For rows other than 1, this is the combobox
   * width minus the label width.
   */
  private fun computeLeftGapForFirstPanel(currentPanel: JPanel) =
    createFirstPanel(1).preferredWidth - currentPanel.preferredWidth
  
  /**
   * The "more" menu for one row. It captures that row's index when created, so the index stays
   * correct only until the rows are rebuilt.
   */
  inner class DuplicateRemoveActionGroup(val index: Int) : ActionGroup(
    DSTableBundle.message("ds.TableFiltering.FilterView.panel.group.text"),
    DSTableBundle.message("ds.TableFiltering.FilterView.panel.group.description"),
    AllIcons.Actions.More) {
    
    init {
      isPopup = true
      templatePresentation.putClientProperty(ActionUtil.HIDE_DROPDOWN_ICON, true)
    }
    
    /**
     * With no event, the menu offers no actions.
     */
    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
      if (e == null) return emptyArray()
      return arrayOf(RemoveFilterAction(), DuplicateFilterAction())
    }
    
    inner class RemoveFilterAction : DumbAwareAction(DSTableBundle.message("ds.TableFiltering.FilterView.panel.removeFilter")) {
      override fun actionPerformed(e: AnActionEvent) {
        // Removes the model entry first, so the size check below sees the count after removal.
        // Example: with rows 0–3, removing 3 leaves size 3 and takes the fast path.
        currentFiltersFlatExpression.removeAt(index)
        // Rows 0 and 1 carry the "where" label and the operator combobox, so removing one of them
        // forces a full rebuild that reassigns those first panels to the new leading rows; a later
        // row that was the last one only shows an operator label and can simply be dropped.
        if (index > 1 && index == currentFiltersFlatExpression.size) {
          panelWithFilters.remove(index)
        }
        else {
          // If folding yields null, updatePanelWithFilters starts over with one default row.
          updatePanelWithFilters(FilterExpression.fromFlatExpression(
            currentFiltersFlatExpression.map { it.filterSingleExpression },
            currentOperatorPropertyGraph.get()))
          panelWithFilters.revalidate()
        }
      }
    }
    
    inner class DuplicateFilterAction : DumbAwareAction(DSTableBundle.message("ds.TableFiltering.FilterView.panel.duplicateFilter")) {
      override fun actionPerformed(e: AnActionEvent) {
        val originalFilter = currentFiltersFlatExpression[index]
        // The copy is appended at the end, so it gets the leading panel for that position, not the
        // original's.
        val duplicatedFilter = createSingleFilterExpression(currentFiltersFlatExpression.size,
                                                            originalFilter.filterSingleExpression) ?: return
        val duplicatedFilterPanel = duplicatedFilter.createPanel()
        panelWithFilters.add(duplicatedFilterPanel)
        popUp?.apply {
          if (!isDisposed) computePopupSize(this)?.let { size = it }
        }
        panelWithFilters.validate()
        // Added to the model after resizing, so computePopupSize counts the rows without the copy.
        currentFiltersFlatExpression.add(duplicatedFilter)
        panelWithFilters.scrollRectToVisible(duplicatedFilterPanel.bounds)
      }
    }
  }
  
}
