package com.intellij.ml.inline.completion.api

import org.jetbrains.annotations.ApiStatus

/**
 * Text that passed the privacy checks and may be sent to a cloud model.
 */
@ApiStatus.Internal
interface PStringEx {
  /**
   * The text after the privacy checks have passed.
   */
  val string: String
}
