/*
 * Application-level service that keeps inline completion preferences in one mutable State object,
 * which the platform saves through getState and replaces through loadState. uxMode and
 * autoselectLookupItem read whichever State is current at call time, so each call sees the most
 * recently loaded values.
 */
package com.intellij.ml.inline.completion.impl.configuration

import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.annotations.Property

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

/**
 * Values are written to ml.inline.completion.xml, and the deprecated second storage lets older
 * values still be read from ai.completion.xml; roaming is off for both.
 */
@State(name = "MLCompletionState",
       storages = [Storage(value = "ml.inline.completion.xml",
                           roamingType = RoamingType.DISABLED,
                           exportable = true),
                   Storage(value = "ai.completion.xml",
                           deprecated = true,
                           roamingType = RoamingType.DISABLED,
                           exportable = true),
       ])
@Service(Service.Level.APP)
class MLCompletionSettings @ApiStatus.Internal constructor() : PersistentStateComponent<MLCompletionSettings.State> {

  /**
   * Keeps the loaded object itself rather than copying its fields, so a later getState returns
   * that same instance.
   */
  override fun loadState(state: MLCompletionSettings.State) {
    this.myState = state
  }

  private var myState = State()

  override fun getState(): MLCompletionSettings.State {
    return myState
  }

  fun uxMode(): MLCompletionUxMode {
    return myState.uxMode
  }

  fun autoselectLookupItem(): Boolean {
    return myState.autoselectLookupItem
  }

  /**
   * Restores defaults by swapping in a new State instead of changing the current one.
   */
  @ApiStatus.Internal
  @TestOnly
  fun reset() {
    this.myState = State()
  }

  /**
   * These defaults apply on a fresh start and after reset.
   */
  data class State @ApiStatus.Internal constructor(var triggerOnTypings: Boolean = true,
                   var multiLineAllowed: Boolean = true,
                   @Property val inlineHintState: InplaceEditorHintState = InplaceEditorHintState(),
                   var useHighlighter: Boolean = true,
                   @Property var uxMode: MLCompletionUxMode = MLCompletionUxMode.Independent,
                   @Property var autoselectLookupItem: Boolean = true)


  @Suppress("PropertyName")
  data class InplaceEditorHintState @ApiStatus.Internal constructor(@Property var isEnabled: Boolean = true,
                                    @Property var shouldRender: Boolean = true)

  companion object {
    /**
     * getInstance and instance return the same service; the JvmName gives Java callers an
     * instance() method.
     */
    fun getInstance(): MLCompletionSettings = service()

    val instance: MLCompletionSettings
      @JvmName("instance") get() = getInstance()
  }
}
