/*
 * Tags manual inline completion calls with an ML-specific purpose, stored in the event's
 * additional user data, and reads that purpose back. Events are built either for one provider or
 * for every registered MLInlineCompletionProvider. A list of such events can then be invoked in
 * order until the editor has a session.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase

private val MANUAL_CALL_PURPOSE_KEY = Key.create<MLCompletionManualCallPurpose>("ml.inline.completion.manual.call.purpose")

/**
 * Null unless the event was built by create or createForProviders, since only those store this
 * key.
 */
internal val InlineCompletionEvent.ManualCall.purposeOrNull: MLCompletionManualCallPurpose? get() = additionalData.getUserData(MANUAL_CALL_PURPOSE_KEY)
internal fun InlineCompletionEvent.isShowRemainingMultilineEvent() = this is InlineCompletionEvent.ManualCall &&
                                                                     purposeOrNull is MLCompletionManualCallPurpose.ShowRemainingMultiline
internal fun InlineCompletionEvent.isRemDevLookupFirstLine() = this is InlineCompletionEvent.ManualCall &&
                                                               purposeOrNull is MLCompletionManualCallPurpose.RemDevLookupFirstLine

internal fun InlineCompletionEvent.ManualCall.Companion.create(
  editor: Editor,
  providerId: InlineCompletionProviderID,
  purpose: MLCompletionManualCallPurpose
): InlineCompletionEvent.ManualCall {
  val userData = UserDataHolderBase()
  userData.putUserData(MANUAL_CALL_PURPOSE_KEY, purpose)
  return InlineCompletionEvent.ManualCall(
    editor,
    providerId,
    userData,
  )
}

/**
 * All returned events share one user data holder, so they carry the same purpose.
 */
internal fun InlineCompletionEvent.ManualCall.Companion.createForProviders(
  editor: Editor,
  purpose: MLCompletionManualCallPurpose
): List<InlineCompletionEvent.ManualCall> {
  val userData = UserDataHolderBase()
  userData.putUserData(MANUAL_CALL_PURPOSE_KEY, purpose)
  // Order follows the extension list, which sets which provider invokeUntilSessionCreated tries
  // first.
  return InlineCompletionProvider.EP_NAME.extensionList
    .filterIsInstance<MLInlineCompletionProvider>()
    .map { provider ->
      InlineCompletionEvent.ManualCall(
        editor,
        provider.id,
        userData,
      )
    }
}


/**
 * Invokes nothing if a session already exists. Otherwise it stops right after the first event that
 * leads to a session, and later events are skipped.
 */
internal fun List<InlineCompletionEvent.ManualCall>.invokeUntilSessionCreated(handler: InlineCompletionHandler) {
  for (event in this) {
    if (InlineCompletionSession.getOrNull(handler.editor) != null) {
      break
    }
    handler.invokeEvent(event)
  }
}
