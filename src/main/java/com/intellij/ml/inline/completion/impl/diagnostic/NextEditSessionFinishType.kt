/*
 * Lists the ways a next-edit session can end. One of them is passed to the reporter's
 * onSessionFinished and reported in its summary.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
enum class NextEditSessionFinishType {
  ESCAPE, DOCUMENT_CHANGE, INCOMPATIBLE_CARET_CHANGE, ACCEPTED, COULD_NOT_SHOW, MANAGER_DISPOSED, INACTIVE,
  NEW_SESSION, NOT_APPROPRIATE, EXPIRED, SELECTION_CHANGED, ASSOCIATED_COMPLETION_FINISHED_SESSION
}
