/*
 * Shows one grouped entry per native server in a scrolling list. At construction it registers for
 * completion events with this window as the parent disposable. It sends each native server message
 * to the diagnostic with the matching server id, creating that diagnostic the first time the id
 * appears. Entries are listed in the order their servers first sent a message.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.server

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.NativeServerMessage
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.ml.inline.completion.impl.id.NativeServerId
import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.panel
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.ListCellRenderer

class NativeServerWindow : Disposable {

  private val listModel: DefaultListModel<NativeServerDiagnostic> = DefaultListModel()
  private val list: JBList<NativeServerDiagnostic> = JBList<NativeServerDiagnostic>(listModel).also {
    // The renderer ignores selection and focus and builds a new panel on every call, embedding the
    // diagnostic's own components in it.
    it.cellRenderer = ListCellRenderer { _, value, _, _, _ ->
      panel {
        group(value.title) {
          row { cell(value.processState) }
          row { cell(value.grpcChannelState) }
          row { cell(value.address) }
        }
      }
    }
  }
  private val mainPane: JBScrollPane = JBScrollPane(panel { row { cell(list) } }).also {
    it.border = PANEL_PADDING
  }

  val component: JComponent = mainPane

  init {
    addMLCompletionEventsListener(object : MLCompletionEventListener {
      override fun onEvent(event: MLCompletionEvent) {
        // Events of any other type are dropped here.
        if (event !is NativeServerMessage) {
          return
        }
        val diagnostic = getOrCreate(event.serverId)
        diagnostic.onMessage(event)
      }
    }, this)
  }

  private fun getOrCreate(id: NativeServerId): NativeServerDiagnostic {
    // Linear scan of the model. If an id has no entry yet, a new one is added. For example, the
    // first message for server 3 adds an entry, and later messages for server 3 find and update
    // it.
    return listModel.elements().asSequence().singleOrNull {
      it.nativeServerId == id
    } ?: NativeServerDiagnostic(id).also {
      listModel.addElement(it)
    }
  }

  /**
   * Nothing is released here; the listener is registered with this window as its parent
   * disposable.
   */
  override fun dispose() {}
}
