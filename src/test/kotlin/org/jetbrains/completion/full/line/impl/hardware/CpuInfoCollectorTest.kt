package org.jetbrains.completion.full.line.impl.hardware

import java.nio.file.Files
import org.jetbrains.completion.full.line.local.services.SignManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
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
    assertTrue(flags.all { it.startsWith("avx") || it.startsWith("amx") || it in setOf("fma", "f16c", "vnni") }, flags.toString())
  }

  @Test
  fun `a file runs only when it matches its signature`() {
    val dir = Files.createTempDirectory("sign")
    val file = Files.writeString(dir.resolve("cpu-detector.exe"), "detector")
    val sign = Files.writeString(dir.resolve("sign"), "0000")
    assertThrows(SecurityException::class.java) { SignManager.getInstance().verify(file, sign) }
    Files.writeString(sign, java.security.MessageDigest.getInstance("SHA-256").digest("detector".toByteArray()).joinToString("") { "%02x".format(it) })
    SignManager.getInstance().verify(file, sign)
  }
}
