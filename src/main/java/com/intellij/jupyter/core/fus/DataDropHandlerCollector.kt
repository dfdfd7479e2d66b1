/*
 * Logs one usage-statistics event each time a cell that reads dropped table data files is created,
 * recording which handler wrote the code and how many files were dropped.
 */
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.openapi.fileTypes.FileType

/** Statistics of data-input cells made by dropping table data files on a notebook. */
class DataDropHandlerCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  companion object {
    private val GROUP = EventLogGroup("jupyter.data.drop", 1)

    private val cellCreatedEvent = GROUP.registerEvent("reading.table.data.cell.created", EventFields.Class("handler"),
                                                       EventFields.Int("files_count"))

    /**
     * The event carries the handler's class, or no class when the handler is null, and the file
     * count exactly as given.
     */
    fun readingTableDataCellCreated(handler: TableDataFileDropHandler?, filesCount: Int, fileType: FileType) {
      cellCreatedEvent.log(handler?.javaClass, filesCount)
    }
  }
}
