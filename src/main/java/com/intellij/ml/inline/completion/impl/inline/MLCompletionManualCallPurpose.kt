package com.intellij.ml.inline.completion.impl.inline

/**
 * Why an ML provider asked for completion by itself, carried in the manual call's user data.
 */
sealed class MLCompletionManualCallPurpose {
  /** Asked again after a request gave nothing. */
  object AutoRetry : MLCompletionManualCallPurpose()

  /** A lookup item was inserted, so a proposal may follow it. */
  object LookupItemInserted : MLCompletionManualCallPurpose()

  /** The first line of a multi-line proposal was accepted; the rest is shown next. */
  object ShowRemainingMultiline : MLCompletionManualCallPurpose()

  /** On a remote host, a lookup appeared over a multi-line proposal: its first line is shown from the cache. */
  object RemDevLookupFirstLine : MLCompletionManualCallPurpose()
}
