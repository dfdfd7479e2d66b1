// Stand-in for the IDE's inline completion session events and the listeners of handler installation.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

/** What happens in an inline completion session, in order. */
sealed interface InlineCompletionEventType {
  class Request(val lastInvocation: Long, val request: InlineCompletionRequest, val provider: Class<out InlineCompletionProvider>) : InlineCompletionEventType {
    val requestId: Long get() = request.requestId
  }

  class Computed(val element: InlineCompletionElement, val variantIndex: Int, val i: Int) : InlineCompletionEventType

  object Show : InlineCompletionEventType

  object Insert : InlineCompletionEventType

  object AfterInsert : InlineCompletionEventType

  class Hide(val finishType: InlineCompletionUsageTracker.ShownEvents.FinishType, val isCurrentlyDisplaying: Boolean) : InlineCompletionEventType
}

interface InlineCompletionEventListener {
  fun on(event: InlineCompletionEventType)
}

/** Dispatches each event to its own method. */
abstract class InlineCompletionEventAdapter : InlineCompletionEventListener {
  open fun onRequest(event: InlineCompletionEventType.Request) {}
  open fun onComputed(event: InlineCompletionEventType.Computed) {}
  open fun onShow(event: InlineCompletionEventType.Show) {}
  open fun onInsert(event: InlineCompletionEventType.Insert) {}
  open fun onAfterInsert(event: InlineCompletionEventType.AfterInsert) {}
  open fun onHide(event: InlineCompletionEventType.Hide) {}

  override fun on(event: InlineCompletionEventType) = when (event) {
    is InlineCompletionEventType.Request -> onRequest(event)
    is InlineCompletionEventType.Computed -> onComputed(event)
    is InlineCompletionEventType.Show -> onShow(event)
    is InlineCompletionEventType.Insert -> onInsert(event)
    is InlineCompletionEventType.AfterInsert -> onAfterInsert(event)
    is InlineCompletionEventType.Hide -> onHide(event)
  }
}

/** Told when an editor gets or loses its inline completion handler (extension point com.intellij.inline.completion.installListener... in plugin.xml: inlineCompletionInstallListener). */
interface InlineCompletionInstallListener {
  fun handlerInstalled(editor: Editor, handler: InlineCompletionHandler)
  fun handlerUninstalled(editor: Editor, handler: InlineCompletionHandler)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<InlineCompletionInstallListener> = ExtensionPointName("com.intellij.inlineCompletionInstallListener")
  }
}

/** How a provider presents itself in the suggestion's tooltip. */
interface InlineCompletionProviderPresentation {
  fun getTooltip(project: com.intellij.openapi.project.Project?): javax.swing.JComponent
}
