package org.jetbrains.completion.full.line.impl.hardware

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.io.File

/**
 * Whether this machine's processor can run the local models: an x86-64 one needs the AVX2 instructions (read from
 * /proc/cpuinfo, on Windows told by the CPU detector), an ARM one can always run them. Found once, on the first question.
 */
@Service
class FullLineHardwareInfoService {
  enum class CompatibilityState { COMPATIBLE, INCOMPATIBLE, UNKNOWN }

  /**
   * Computed on the first read and then kept, so a later change of the processor's flags is not
   * seen.
   */
  val currentCompatibilityState: CompatibilityState by lazy { check() }

  /**
   * Computes on the calling thread on first use; later calls return the kept state.
   */
  fun getCompatibilityStateOrCheckAsync(): CompatibilityState = currentCompatibilityState

  private fun check(): CompatibilityState {
    val arch = System.getProperty("os.arch")
    // ARM processors need no flag check.
    if (arch == "aarch64" || arch == "arm64") return CompatibilityState.COMPATIBLE
    // No flags at all means the system did not tell them, which counts as UNKNOWN, not
    // INCOMPATIBLE.
    val flags = getCpuFlags().ifEmpty { return CompatibilityState.UNKNOWN }
    // Flags must match exactly: e.g. "fpu avx avx2" gives COMPATIBLE and "fpu avx" gives
    // INCOMPATIBLE.
    return if ("avx2" in flags) CompatibilityState.COMPATIBLE else CompatibilityState.INCOMPATIBLE
  }

  /** The processor's feature flags; none where the system does not tell them. */
  fun getCpuFlags(): Set<String> = (File("/proc/cpuinfo").takeIf { it.canRead() }?.useLines { lines ->
    lines.firstOrNull { it.startsWith("flags") }?.substringAfter(':')
  } ?: CpuDetector().getCpuInfo())?.trim()?.split(Regex("[\\s,]+"))?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

  companion object {
    fun getInstance(): FullLineHardwareInfoService = service()
  }
}
