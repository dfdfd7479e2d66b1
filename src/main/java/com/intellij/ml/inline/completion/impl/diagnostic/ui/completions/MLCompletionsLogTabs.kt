/*
 * Collects the diagnostic events of completion and next edit sessions into one list item per
 * request id and shows the selected request's tab beside the list. The listener set up in init
 * drops events unless the window is showing or diagnosticsOnHidden is set, and hands the rest to
 * closures launched in the diagnostics update scope. Every item change goes through update, which
 * writes the item into items under its lock and then, on the EDT, refilters the list model and
 * restores the selection by request id. Tabs are kept apart in requestIdToTab and are only
 * released by removeAndDisposeAllTabs.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions

import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.ClientSelected
import com.intellij.ml.inline.completion.impl.diagnostic.CompletionInvoked
import com.intellij.ml.inline.completion.impl.diagnostic.IncompatibleUxMode
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditProviderSelected
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionFinished
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditSessionMessagePayload
import com.intellij.ml.inline.completion.impl.diagnostic.NextEditTriggered
import com.intellij.ml.inline.completion.impl.diagnostic.PipelineStartsWith
import com.intellij.ml.inline.completion.impl.diagnostic.ResultProposals
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessagePayload
import com.intellij.ml.inline.completion.impl.diagnostic.SkipReason
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.ml.inline.completion.impl.diagnostic.ui.DiagnosticsUpdateService
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.CompletionLogsListItemRenderer
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info.CompletionsWindowTabs
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info.NextEditWindowTab
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info.WindowTab
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.BorderLayout
import java.time.Instant
import javax.swing.AbstractListModel
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.UIManager

/**
 * The requests that completion and next edit sessions logged, newest first, and for the selected one its tab with a
 * side tab per pipeline step. Events are taken while the window is shown, or always with "diagnostics on hidden".
 */
internal class MLCompletionsLogTabs(parentDisposable: Disposable) : Disposable {
  /** The shown items, filtered by [hideCanceled]. */
  inner class FilteringModel : AbstractListModel<MLCompletionLogItem>() {
    /**
     * A snapshot of items, newest first, that only refilter replaces.
     */
    private var shown: List<MLCompletionLogItem> = emptyList()

    override fun getSize(): Int = shown.size
    override fun getElementAt(index: Int): MLCompletionLogItem = shown[index]

    /**
     * Whole-list events are fired, so a list of 3 items that shrinks to 2 reports "removed 0..2"
     * and then "added 0..1"; when both lists are empty, no event is fired.
     */
    fun refilter() {
      val old = shown.size
      // Only FAILED items are hidden; IN_PROGRESS and SUCCEEDED items stay shown, and a change of
      // hideCanceled shows up only at the next refilter.
      shown = items.values.reversed().filter { !hideCanceled || it.state != MLCompletionLogItem.State.FAILED }
      if (old > 0) fireIntervalRemoved(this, 0, old - 1)
      if (shown.isNotEmpty()) fireIntervalAdded(this, 0, shown.size - 1)
    }
  }

  /**
   * Keyed by request id, in order of first insertion, which refilter reverses into newest first;
   * every access in this class except refilter locks on the map.
   */
  private val items = LinkedHashMap<Long, MLCompletionLogItem>()
  /**
   * A concurrent map, since getOrCreateItem writes it from a coroutine and showTab reads it on the
   * EDT.
   */
  val requestIdToTab: MutableMap<Long, WindowTab> = java.util.concurrent.ConcurrentHashMap()

  var hideCanceled: Boolean = false
  val diagnosticsOnHidden: AtomicBooleanProperty = AtomicBooleanProperty(false)
  val filteringModel: FilteringModel = FilteringModel()

  /**
   * A cleared selection passes null to showTab, which leaves the tab panel empty.
   */
  private val requestList = JBList(filteringModel).apply {
    cellRenderer = CompletionLogsListItemRenderer
    addListSelectionListener { showTab(selectedValue) }
  }
  private val tabPanel = JPanel(BorderLayout())

  /**
   * The toolbar sits over a horizontal split that gives 30% of the width to the request list.
   */
  val component: JComponent = SimpleToolWindowPanel(true).apply {
    val group = DefaultActionGroup(
      MLCompletionsLogTabsComponentClosure1x1x1x1(this@MLCompletionsLogTabs, "Hide Canceled", icon("OptionPane.warningIcon")),
      MLCompletionsLogTabsComponentClosure1x1x1x2(this@MLCompletionsLogTabs, "Collect When Hidden", icon("OptionPane.informationIcon")),
      MLCompletionsLogTabsComponentClosure1x1x1x3(this@MLCompletionsLogTabs, "Clear", icon("OptionPane.errorIcon")),
    )
    toolbar = ActionManager.getInstance().createActionToolbar("MLCompletionsLog", group, true).component
    setContent(OnePixelSplitter(false, 0.3f).apply {
      firstComponent = JBScrollPane(requestList)
      secondComponent = tabPanel
    })
  }

  init {
    // Disposing the parent disposes this, and the event listener below is registered with this as
    // its disposable.
    Disposer.register(parentDisposable, this)
    addMLCompletionEventsListener(object : MLCompletionEventListener {
      override fun onEvent(event: MLCompletionEvent) {
        // Events dropped here are not replayed, so requests made while the window was hidden never
        // show up unless diagnosticsOnHidden was set.
        if (!component.isShowing && !diagnosticsOnHidden.get()) return
        val closure = when (event) {
          is SessionMessage -> MLCompletionsLogTabsAddCompletionMessageClosure(event, this@MLCompletionsLogTabs)
          is NextEditSessionMessage -> MLCompletionsLogTabsAddNextEditMessageClosure(event, this@MLCompletionsLogTabs)
          else -> return
        }
        // The closure runs in the diagnostics scope rather than on the thread that sent the event;
        // update switches to the EDT itself for the Swing work.
        DiagnosticsUpdateService.getInstance().diagnosticsScope.launch { closure() }
      }
    }, this)
  }

  /** The item of request [id]; a new one gets a tab of its [type]. */
  suspend fun getOrCreateItem(id: Long, type: DiagnosticItemType): MLCompletionLogItem {
    // An id seen before returns its stored item, and no second tab is made.
    synchronized(items) { items[id] }?.let { return it }
    val item = MLCompletionLogItem(id, MLCompletionLogItem.State.IN_PROGRESS, type, start = Instant.now())
    // The tab is stored before update puts the item into the list, so a selection of the new item
    // already finds its tab in showTab.
    requestIdToTab[id] = when (type) {
      DiagnosticItemType.COMPLETION -> CompletionsWindowTabs(this)
      DiagnosticItemType.NEXT_EDIT -> NextEditWindowTab(this)
    }
    update(item)
    return item
  }

  suspend fun updateCompletionItemRepresentation(item: MLCompletionLogItem, payload: SessionMessagePayload) {
    // The stored item is used so that payloads add up: PipelineStartsWith with 5 proposals sets
    // proposed to 5, and a later ResultProposals with 2 sets shown to 2 and SUCCEEDED while
    // proposed stays 5. If the item was cleared in the meantime, the passed item is stored again.
    // Payloads not listed return without any update.
    val current = synchronized(items) { items[item.id] } ?: item
    update(when (payload) {
      is CompletionInvoked -> current.copy(start = payload.timestamp)
      is ClientSelected -> current.copy(client = payload.name)
      is AddCachedProposals -> current.copy(pluginCacheType = payload.cacheType)
      is PipelineStartsWith -> current.copy(results = current.results.copy(proposed = payload.proposals.size))
      is ResultProposals -> current.copy(state = MLCompletionLogItem.State.SUCCEEDED, finished = payload.timestamp,
                                         results = current.results.copy(shown = payload.proposals.size))
      is SkipReason, IncompatibleUxMode -> current.copy(state = MLCompletionLogItem.State.FAILED, finished = Instant.now())
      else -> return
    })
  }

  suspend fun updateNextEditItemRepresentation(item: MLCompletionLogItem, payload: NextEditSessionMessagePayload) {
    // Unlike completion items, start and finish times are taken when the payload is handled, not
    // from the payload.
    val current = synchronized(items) { items[item.id] } ?: item
    update(when (payload) {
      is NextEditTriggered -> current.copy(start = Instant.now())
      is NextEditProviderSelected -> current.copy(client = payload.providerId)
      is NextEditSessionFinished -> current.copy(state = MLCompletionLogItem.State.SUCCEEDED, finished = Instant.now())
      else -> return
    })
  }

  /** Removes every request with its tab. */
  fun removeAndDisposeAllTabs() {
    // Tabs are disposed before the maps are cleared; the refilter afterwards empties the list, and
    // the tab panel is emptied by hand.
    requestIdToTab.values.forEach { Disposer.dispose(it) }
    requestIdToTab.clear()
    synchronized(items) { items.clear() }
    filteringModel.refilter()
    tabPanel.removeAll()
    tabPanel.repaint()
  }

  private suspend fun update(item: MLCompletionLogItem) {
    // Putting an id that is already there replaces its value but keeps its place in the list.
    synchronized(items) { items[item.id] = item }
    withContext(Dispatchers.EDT) {
      // The selection is remembered by id because the remove and add events of refilter reset it;
      // if the item is now hidden, nothing is selected again.
      val selected = requestList.selectedValue?.id
      filteringModel.refilter()
      (0 until filteringModel.size).firstOrNull { filteringModel.getElementAt(it).id == selected }?.let { requestList.selectedIndex = it }
    }
  }

  /**
   * Only a request with a stored tab gets one shown; otherwise the panel stays empty.
   */
  private fun showTab(item: MLCompletionLogItem?) {
    tabPanel.removeAll()
    item?.let { requestIdToTab[it.id] }?.let { tabPanel.add(it.component, BorderLayout.CENTER) }
    tabPanel.revalidate()
    tabPanel.repaint()
  }

  /**
   * Falls back to an empty icon when the look and feel has no icon under the key.
   */
  private fun icon(key: String) = UIManager.getIcon(key) ?: javax.swing.ImageIcon()

  /**
   * Nothing is released here; the event listener is tied to this disposable.
   */
  override fun dispose() {}
}
