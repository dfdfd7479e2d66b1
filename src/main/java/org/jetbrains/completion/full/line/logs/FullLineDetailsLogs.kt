/*
 * Reports how local model downloads ended to the IDE's usage statistics. One event group holds a
 * succeeded event and a failed event, each carrying the language from the model's descriptor and
 * the version string passed in; callers pick the method that matches the download's result.
 */
package org.jetbrains.completion.full.line.logs

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import org.jetbrains.completion.full.line.LocalModelDescriptor

/**
 * Usage statistics of local models: the downloads that ended and how, by language and model version.
 */
object FullLineDetailsLogs {
  private val GROUP = EventLogGroup("full.line.details", 1)
  private val LANGUAGE = EventFields.StringValidatedByCustomRule("language", String::class.java)
  private val VERSION = EventFields.StringValidatedByCustomRule("version", String::class.java)
  /**
   * Both events carry the same two fields, so a success record and a failure record differ only by
   * event id.
   */
  private val DOWNLOAD_SUCCEEDED = GROUP.registerEvent("model.download.succeeded", LANGUAGE, VERSION)
  private val DOWNLOAD_FAILED = GROUP.registerEvent("model.download.failed", LANGUAGE, VERSION)

  fun successfullyDownload(descriptor: LocalModelDescriptor, version: String) = DOWNLOAD_SUCCEEDED.log(descriptor.language, version)

  fun failedDownload(descriptor: LocalModelDescriptor, version: String) = DOWNLOAD_FAILED.log(descriptor.language, version)
}
