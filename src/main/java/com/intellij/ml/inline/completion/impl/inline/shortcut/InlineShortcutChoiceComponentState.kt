/*
 * Persists, at application level and without roaming, whether the hint that offers a choice of
 * accept shortcut should still appear. Callers count each display with choiceShown and record a
 * decision with choiceMade. shouldShowChoice combines the two counts.
 */
package com.intellij.ml.inline.completion.impl.inline.shortcut

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

/**
 * Whether the hint that lets the user choose the accept shortcut is still shown: until a choice is made, at most
 * [MAX_TIMES_SHOWN] times.
 */
@Service(Service.Level.APP)
@State(name = "InlineShortcutChoiceState", storages = [Storage(value = "ml.inline.completion.xml", roamingType = RoamingType.DISABLED)])
internal class InlineShortcutChoiceComponentState : PersistentStateComponent<InlineShortcutChoiceComponentState.State> {
  /**
   * The fields are mutable vars with defaults, so the platform can create and fill the state
   * object when loading.
   */
  data class State(var choiceMade: Boolean = false, var timesShown: Int = 0)

  private var myState = State()

  override fun getState(): State = myState

  override fun loadState(state: State) {
    myState = state
  }

  fun choiceMade() {
    myState.choiceMade = true
  }

  fun choiceShown() {
    myState.timesShown++
  }

  /**
   * Once a choice is made, the hint never shows again. Otherwise it stops after the third display:
   * timesShown 3 is not below 3.
   */
  fun shouldShowChoice(): Boolean = !myState.choiceMade && myState.timesShown < MAX_TIMES_SHOWN

  companion object {
    private const val MAX_TIMES_SHOWN = 3

    fun getInstance(): InlineShortcutChoiceComponentState = service()
  }
}
