/*
 * Checks when the "Show as Image" action is visible for a data table. `shown` builds a minimal
 * table with a given table type and column types, offers it through the table data key, and
 * returns the visibility that update sets. Only arrays and tensors whose columns are all numbers
 * or booleans must show it.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals

class OpenDSTableAsImageTest {
  @TempDir
  lateinit var dir: File

  /** Whether "Show as Image" shows for a table of [type] whose columns have [columnTypes]. */
  private fun shown(type: DSTableDataType, vararg columnTypes: String): Boolean {
    // Two rows, every column named c, with the given column types.
    val info = DSDataFrameInfo(2, 0, columnTypes.map { "c" }, columnTypes.toList(), tableType = type)
    val table = object : DSTable {
      override val tableDataRetrieverFromDataSource = object : DSTableDataRetrieverFromDataSource {
        override val tableType = type
        override val dataFrameInfo = info
        override val isDynamicTable = true
        override val nRows = 2
        override val nColumns = columnTypes.size
        override val indexColumnWidth = 0
      }
    }
    // The data context answers only the table key.
    val event = AnActionEvent(DataContext { if (it == DS_TABLE_DATA_KEY.name) table else null })
    ActionManager.getInstance().getAction("OpenDSTableAsImage")!!.update(event)
    return event.presentation.isVisible
  }

  @Test
  fun `only arrays and tensors of numbers or booleans are offered as an image`() {
    runBlocking { openProject(dir) }
    // An int64 and float32 array and a bool tensor show the action; an array with an object column
    // or a data frame hides it.
    assertEquals(listOf(true, true, false, false),
                 listOf(shown(DSTableDataType.NUMPY_ARRAY, "int64", "float32"), shown(DSTableDataType.EAGER_TENSOR, "bool"),
                        shown(DSTableDataType.NUMPY_ARRAY, "int64", "object"), shown(DSTableDataType.PANDAS_DATA_FRAME, "int64")))
  }
}
