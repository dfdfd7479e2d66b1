/*
 * Declares access to cloud completion settings: overall, inline and fallback enablement, ignored
 * file extensions and universal completion. It also offers a SharedFlow that signals setting
 * changes, plus UI hooks that take Any where a UI type would otherwise go.
 */
package com.intellij.ml.inline.completion.api

import com.intellij.openapi.observable.properties.MutableBooleanProperty
import kotlinx.coroutines.flow.SharedFlow
import org.jetbrains.annotations.ApiStatus

@Deprecated("Use CloudCompletionSettingsImpl instead", ReplaceWith("CloudCompletionSettingsImpl"))
@ApiStatus.Internal
interface CloudCompletionSettingsAPI {
  val isEnabled: Boolean
  val isInlineCompletionEnabled: Boolean
  val isCompletionFallbackEnabled: Boolean
  @get:Deprecated("Incorrect usage of MutableBooleanProperty in API")
  val isInlineCompletionEnabledState: MutableBooleanProperty

  fun navigateToLLMConfigurable()
  /**
   * The getter returns a nullable String, but the setter takes a non-null String, so null can be
   * read here but never written.
   */
  val ignoredCompletionExtensions: String?
  fun setIgnoredCompletionExtensions(value: String)
  /**
   * Unlike the read-only flags above, this one can be changed through the interface.
   */
  var isUniversalCompletionEnabled: Boolean

  @Deprecated("Incorrect usage of Flow in API")
  val settingsUpdatedFlow: SharedFlow<Unit>
  @Deprecated("Incorrect usage of Panel in API, temporary replaced with any")
  fun listenToCompletionDisabled(any: Any)
  @Deprecated("Incorrect usage of Row in API, temporary replaced with any")
  fun activationButton(any: Any)

  companion object {
    @Deprecated("will be rollbacked after AIA april release", level = DeprecationLevel.ERROR)
    fun getInstance(): CloudCompletionSettingsAPI {
      TODO("left for compatibility due to fast releases")
    }
  }
}
