// Stand-in for the AI core plug-in's statistics: a private text field of a request, logged only to its own recorder.
package com.intellij.ml.llm.core.statistics.llmc

import com.intellij.internal.statistic.eventLog.events.EventField

class RequestPrivateData(override val name: String) : EventField<String?>()
