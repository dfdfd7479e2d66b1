/*
 * Checks that the CPU metrics collector reports one cpu.flags event. Its flags must all appear
 * among those the hardware service reads from this machine, and belong to the avx, amx, fma, f16c
 * or vnni kinds.
 */
package org.jetbrains.completion.full.line.impl.hardware

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CpuInfoCollectorTest {
  @Test
  fun `the cpu flags event holds only the listed flags of this machine`() {
    val event = CpuInfoCollector().getMetrics().single()
    assertEquals("cpu.flags", event.eventId)
    @Suppress("UNCHECKED_CAST")
    val flags = event.data.single().data as List<String>
    assertTrue(FullLineHardwareInfoService.getInstance().getCpuFlags().containsAll(flags))
    // Any flag outside those kinds fails the test, and the message shows the whole list.
    assertTrue(flags.all { it.startsWith("avx") || it.startsWith("amx") || it in setOf("fma", "f16c", "vnni") }, flags.toString())
  }
}
