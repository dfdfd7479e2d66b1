/*
 * Reports, as application usage statistics, which CPU instruction-set flags the hardware info
 * service finds, limited to a fixed allow-list. Any flag outside that list is dropped before the
 * metric is built, so the string-list field only ever receives listed values.
 */
package org.jetbrains.completion.full.line.impl.hardware

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector

class CpuInfoCollector : ApplicationUsagesCollector() {
  private val GROUP = EventLogGroup("full.line.cpu.info", 2)

  private val ALLOWED_CPU_FLAGS = listOf(
    "fma",
    "f16c",
    "avx",
    "avx2",

    "avx_vnni",
    "vnni",

    "avx512",
    "avx512bf16",
    "avx512_bf16",
    "avx512vbmi",
    "avx512vnni",

    "amx_tile",
    "amx_int8",
    "amx_bf16"
  )
  private val CPU_FLAGS_FIELD = EventFields.StringList("flags", ALLOWED_CPU_FLAGS)
  private val CPU_FLAGS = GROUP.registerEvent("cpu.flags", CPU_FLAGS_FIELD)

  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Produces exactly one event per collection. If no flag matches, the event carries an empty
   * list.
   */
  override fun getMetrics(): Set<MetricEvent> {
    return setOf(
      CPU_FLAGS.metric(FullLineHardwareInfoService.getInstance()
                         .getCpuFlags()
                         .filter { flag -> flag in ALLOWED_CPU_FLAGS }
      ))
  }
}
