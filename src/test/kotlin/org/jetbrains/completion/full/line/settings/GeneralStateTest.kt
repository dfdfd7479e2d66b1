/*
 * Checks GeneralState's XML round trip. While every language is at its default only "option"
 * children are written. Once PHP is switched off, exactly one "LangState" element is written,
 * carrying language_id "PHP". Reading that element into a fresh default state restores both the
 * PHP flag and silentComputationAfterMs.
 */
package org.jetbrains.completion.full.line.settings

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class GeneralStateTest {
  @Test
  fun `only languages whose state differs from the default are written, and they are read back`() {
    val state = GeneralState(silentComputationAfterMs = 2_000)
    assertEquals(listOf("option"), state.serialize().children.map { it.name }.distinct())

    state.langStates.getValue("PHP").enabled = false
    val element = state.serialize()
    val languages = element.children.filter { it.name == "LangState" }
    assertEquals(listOf("PHP"), languages.map { it.getAttributeValue("language_id") })

    val read = GeneralState().deserialize(element)
    assertFalse(read.langStates.getValue("PHP").enabled)
    assertEquals(2_000, read.silentComputationAfterMs)
  }
}
