/*
 * Shows the inline-completion cache contents as two side-by-side lists, raw and analyzed, inside a
 * scroll pane, with a button that invalidates all caches. A rebuild is started by cache-controller
 * change events and by a once-a-second poll that catches the panel becoming displayable. Each
 * rebuild reads the cache items on the diagnostics coroutine scope. It builds proposal components
 * under a fresh disposable child of this window, then hands them, with that disposable, to the EDT
 * step.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.caches

import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.cache.LightweightCacheKey
import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCacheController
import com.intellij.ml.inline.completion.impl.diagnostic.ui.DiagnosticsUpdateService
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.PANEL_PADDING
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components.ProposalComponentBuilder
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CachesWindow : Disposable {
  /**
   * Drives the reset button's enabled state; each rebuild sets it to whether either cache has
   * entries.
   */
  private val hasCacheItems = AtomicBooleanProperty(false)

  internal val rawCachePanel = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  internal val analyzedCachePanel = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  /**
   * Child of this window, so disposing the window also releases whatever is registered under it.
   */
  internal var itemsDisposable: Disposable = Disposer.newDisposable(this)

  init {
    @Suppress("UnstableApiUsage")
    MLInlineCompletionCacheController.dispatcher.addListener(object : MLInlineCompletionCacheController.Companion.Listener {
      override fun onChange() {
        // Skips rebuilding while the panel isn't in a displayable hierarchy; the polling loop
        // below rebuilds once it becomes displayable.
        if (!rawCachePanel.isDisplayable) {
          return
        }
        updateUI()
      }
    }, this)
    DiagnosticsUpdateService.instance.diagnosticsScope.launch {
      var wasDisplayable = false
      while (isActive) {
        // Poll once a second and refresh when the panel becomes displayable
        delay(1000L)
        // Only the switch from not displayable to displayable triggers a rebuild, so an open
        // window isn't rebuilt every second; changes while it is open arrive through the listener.
        if (!wasDisplayable && rawCachePanel.isDisplayable) {
          updateUI()
        }
        wasDisplayable = rawCachePanel.isDisplayable
      }
    }
  }

  private val rawCache: DialogPanel = panel {
    group(MLCompletionMessageBundle.message("ml.completion.diagnostics.caches.raw.title")) {
      row {
        cell(rawCachePanel)
      }
    }
  }

  private val analyzedCache: DialogPanel = panel {
    group(MLCompletionMessageBundle.message("ml.completion.diagnostics.caches.analyzed.title")) {
      row {
        cell(analyzedCachePanel)
      }
    }
  }

  private val mainPane: JBScrollPane = run {
    val mainPanel = panel {
      row {
        button(MLCompletionMessageBundle.message("ml.completion.diagnostics.caches.button.reset.plugin.caches")) {
          MLInlineCompletionCacheController.invalidateAllCaches()
        }.enabledIf(hasCacheItems)
      }
      row {
        // Passing false puts the raw and analyzed groups left and right, each starting at half the
        // width.
        val splitter = OnePixelSplitter(false, 0.5f)
        splitter.firstComponent = rawCache
        splitter.secondComponent = analyzedCache
        cell(splitter).align(AlignX.FILL)
      }
    }
    mainPanel.border = PANEL_PADDING
    val leftHorizontalSplitter = JBScrollPane(mainPanel)

    leftHorizontalSplitter
  }

  val component: JComponent = mainPane

  override fun dispose() {
  }

  private fun updateUI() {
    // Launch update in background thread, than show results in UI
    DiagnosticsUpdateService.instance.diagnosticsScope.launch {
      // Each rebuild gets its own disposable under this window, shared by every builder in this
      // pass.
      val newDisposable = Disposer.newDisposable(this@CachesWindow)
      val rawComponents = MLInlineCompletionCacheController.getAllRawCacheItems().map {
        val builder = ProposalComponentBuilder(newDisposable)
        val suggestion = it.second.suggestion
        builder.setText(suggestion)
          .setDescription(describe(it.first))
          .build()
      }
      val analyzedComponents = MLInlineCompletionCacheController.getAllAnalyzedCacheItems().map {
        val builder = ProposalComponentBuilder(newDisposable)
        val suggestion = it.second.suggestion
        builder.setText(suggestion)
          .setDescription(describe(it.first))
          .build()
      }

      // True if either cache has an entry, e.g. 0 raw and 2 analyzed items enables the reset
      // button.
      hasCacheItems.set(rawComponents.isNotEmpty() || analyzedComponents.isNotEmpty())

      withContext(Dispatchers.EDT, CachesWindowUpdateUIClosure1x1(this@CachesWindow, newDisposable, rawComponents, analyzedComponents))
    }
  }

  private fun describe(key: LightweightCacheKey): String {
    // Joins the key's hash and suffix fields and the shortened file id with commas into one
    // description line.
    return "Key: ${key.hashBeforeOffset},${key.postfixHashRelaxed},${key.lineSuffix},${describe(key.filePath)}"
  }

  private fun describe(id: LightweightCacheKey.FileId): String {
    val path = when (id) {
      is LightweightCacheKey.FileId.FilePath -> id.path
      is LightweightCacheKey.FileId.NoFileEditor -> id.id.toString()
      is LightweightCacheKey.FileId.Unknown -> "UNKNOWN"
    }
    // Keeps only the last 10 characters, e.g. "/src/main/Foo.kt" becomes "ain/Foo.kt"; shorter ids
    // are kept whole.
    return path.takeLast(10)
  }
}
