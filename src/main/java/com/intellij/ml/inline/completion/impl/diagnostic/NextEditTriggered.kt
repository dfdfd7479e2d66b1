/*
 * Diagnostic payload recording the reason a next-edit session was triggered.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NextEditTriggered(val trigger: NextEditTriggerReason) : NextEditSessionMessagePayload
