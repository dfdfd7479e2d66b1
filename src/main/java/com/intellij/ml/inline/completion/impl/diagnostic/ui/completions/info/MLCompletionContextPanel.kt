/*
 * Shows the context gathered for one inline completion request as a diagnostics tab. addContext
 * appends an entry for the current file, with prefix and suffix joined at a caret marker, then one
 * entry per context item; it selects the first row and stores the message. Each selection change
 * launches a closure on the diagnostics scope, handing it the list, this panel and a shared
 * disposable reference. The tab is enabled only once a message is stored, and the copy button puts
 * that message on the clipboard as JSON.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.google.gson.Gson
import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.diagnostic.ContextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.ui.DiagnosticsUpdateService
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.SideTabs
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.openapi.Disposable
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.observable.util.addMouseHoverListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.hover.ListHoverListener
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.datatransfer.StringSelection
import java.util.concurrent.atomic.AtomicReference
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer
import kotlinx.coroutines.launch

internal class MLCompletionContextPanel(
  @NlsSafe
  override val title: String,
  internal val disposable: Disposable,
) : SideTabs.TabComponent {
  /**
   * Stays null until addContext runs; it drives isEnabled and the copy button.
   */
  private val completionContext: AtomicProperty<ContextMessage?> = AtomicProperty(null)
  /**
   * Bound to the first row's text, so that row stays blank until addContext sets it.
   */
  private val timeToAssemble: AtomicProperty<String> = AtomicProperty("")

  internal val contextDisplay: JComponent = BorderLayoutPanel().apply {
    border = PANEL_PADDING
  }
  private val fileListModel = DefaultListModel<FileListItem>()
  private val fileListView: JBList<FileListItem> = JBList(fileListModel).apply {
    cellRenderer = ListCellRenderer { _, value: FileListItem, _, isSelected, cellHasFocus ->
      panel {
        row {
          label(value.name)
        }
      }.apply {
        border = JBUI.Borders.empty(0, 4)
        // Colours follow selection and focus, so the builder panel looks like a normal list row.
        background = UIUtil.getListBackground(isSelected, cellHasFocus)
        foreground = UIUtil.getListForeground(isSelected, cellHasFocus)
      }
    }
    addMouseHoverListener(this@MLCompletionContextPanel.disposable, object : ListHoverListener() {
      override fun onHover(list: JList<*>, index: Int) {
        // An index of -1 means the pointer is over no row; the previous tooltip is left in place.
        if (index == -1) return
        val contextData = fileListModel[index]
        toolTipText = contextData.path
      }
    })

    // Shared with the selection handler, which may replace the disposable
    val contextDisposable = AtomicReference<Disposable?>(Disposer.newDisposable(this@MLCompletionContextPanel.disposable))
    // This also fires for the programmatic selectedIndex = 0 in addContext, which runs before
    // completionContext is set.
    addListSelectionListener {
      DiagnosticsUpdateService.getInstance().diagnosticsScope.launch(
        block = MLCompletionContextPanelFileListViewClosure1x3x1(this@apply, this@MLCompletionContextPanel, contextDisposable)
      )
    }
  }

  override val component: JBScrollPane = JBScrollPane(
    panel {
      row {
        text("").bindText(timeToAssemble)
      }
      row {
        button(MLCompletionMessageBundle.message("ml.completion.diagnostics.contexts.copy.button.label")) {
          // Does nothing while no context has been added.
          val message = completionContext.get() ?: return@button
          CopyPasteManager.getInstance().setContents(StringSelection(message.asJson()))
        }
      }
      row {
        // A horizontal split that gives the file list 40% of the width.
        cell(OnePixelSplitter(false, 0.4f).also { splitter ->
          splitter.firstComponent = fileListView
          splitter.secondComponent = contextDisplay
        })
      }
    }
  )

  internal data class FileListItem(
    val name: String,
    val path: String,
    val text: String,
  )

  /**
   * For example, "src/a/B.kt" gives "B.kt"; a path without '/' is returned whole.
   */
  private fun String.getLastPathComponent(): String {
    return substringAfterLast('/')
  }

  /**
   * Builds a new derived property on each access; true exactly when a message is stored.
   */
  override val isEnabled: ObservableProperty<Boolean>
    get() = completionContext.transform { message -> message != null }

  /**
   * Appends to the model without clearing it, so rows from earlier calls stay in the list. The
   * message is stored last, after the list and timing label are filled.
   */
  fun addContext(message: ContextMessage) {
    fileListModel.addElement(message.createEntryForCurrentFile())
    message.items.forEach { item ->
      fileListModel.addElement(FileListItem(item.filepath.getLastPathComponent(), item.filepath, item.content))
    }

    fileListView.selectedIndex = 0
    // inWholeMilliseconds truncates, so 1.9 ms shows as "1ms".
    timeToAssemble.set("Time to assemble: ${message.timeToAssemble.inWholeMilliseconds}ms")

    completionContext.set(message)
  }

  private fun ContextMessage.createEntryForCurrentFile(): FileListItem {
    // With prefix "val x = " and suffix ")", the text is "val x = <caret>)"; an empty suffix adds
    // no marker.
    val text = when {
      suffix.isNotEmpty() -> buildString {
        append(prefix)
        append("<caret>")
        append(suffix)
      }
      else -> prefix
    }

    return FileListItem(name = "Current", path = filepath, text = text)
  }
  companion object {
    private val gson = Gson()

    /**
     * Gson names JSON keys after these fields, hence max_length. The profile stays null and
     * max_length stays 32, because asJson never sets them.
     */
    private data class MLServiceSchema(
      val profile: String? = null,
      val prefix: String,
      val suffix: String,
      val filepath: String,
      val context: List<Items>,
      val max_length: Int = 32,
    ) {
      data class Items(
        val filepath: String,
        val content: String,
      )
    }

    /**
     * Only the prefix, suffix, file path and items are copied; timeToAssemble is not included in
     * the JSON.
     */
    private fun ContextMessage.asJson(): String {
      val dto = MLServiceSchema(
        prefix = prefix,
        suffix = suffix,
        filepath = filepath,
        context = items.map { MLServiceSchema.Items(it.filepath, it.content) },
      )
      return gson.toJson(dto)
    }
  }
}
