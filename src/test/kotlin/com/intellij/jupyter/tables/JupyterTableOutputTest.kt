/*
 * Tests table outputs of notebook cells. The first reads a stored pandas HTML output without any
 * kernel: it becomes a table output component and a registered table whose columns, rows and
 * dimension text come from the HTML. `withLiveTable` runs a cell on the test interpreter's kernel
 * and registers its frame df as a live table. The tests built on it check filtering and sorting on
 * the kernel, filtering through the view's popup, disposal of a view while it loads, and a
 * statistics header that follows the settings. One test drives the filter popup alone over a stub
 * grid. The live tests clear the runtime and dispose the project in finally.
 */
package com.intellij.jupyter.tables

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.DataGridPanel
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataHookUp
import com.intellij.database.datagrid.GridModel
import com.intellij.database.datagrid.GridRow
import com.intellij.database.run.ui.DataAccessType
import com.intellij.database.run.ui.table.TableResultView
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.await
import com.intellij.scientific.tables.panel.DSTableWithStatistics
import com.intellij.scientific.tables.panel.filtering.DSFilterView
import com.intellij.scientific.tables.settings.DSTablesSettingsChangeListener
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutor
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.scientific.tables.DSDataHookUp
import com.intellij.scientific.tables.DSTableDataManager
import com.intellij.scientific.tables.DataId
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableOutputData
import com.intellij.scientific.tables.api.DSTableText
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterExpression
import com.intellij.scientific.tables.api.FilterOperator
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.components.JBTextField
import host.CellPointer
import host.openProject
import host.useTestPython
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.io.File
import javax.swing.JButton
import javax.swing.RowSorter
import javax.swing.SortOrder

class JupyterTableOutputTest {
  @TempDir
  lateinit var dir: File

  /**
   * Writes t.ipynb with one code cell of execution count 2; the source is JSON-encoded so quotes
   * and line breaks survive, while outputs are pasted in as raw JSON.
   */
  private fun notebook(source: String, outputs: String = "") = File(dir, "t.ipynb").apply {
    writeText("""{"cells": [{"cell_type": "code", "execution_count": 2, "id": "a", "metadata": {}, "source": ${com.intellij.jupyter.core.jackson.writeValueAsString(source)},
      "outputs": [$outputs]}], "metadata": {"kernelspec": {"name": "python3", "display_name": "Python 3", "language": "python"}}, "nbformat": 4, "nbformat_minor": 5}""")
  }

  /**
   * Opens t.ipynb and selects it; the cast fails the test if the editor is not an EditorImpl.
   */
  private fun openEditor(project: Project): EditorImpl {
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, "t.ipynb"))!!
    return (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor as EditorImpl
  }

  @Test
  fun `a data frame output becomes a table registered with its size`() = runBlocking {
    // Two body rows and a footer claiming 40 rows × 2 columns; the second name holds an escaped
    // ampersand.
    val html = "<div><table border=\"1\" class=\"dataframe\"><thead><tr><th></th><th>name</th><th>age</th></tr></thead><tbody>" +
               "<tr><th>0</th><td>ann</td><td>31</td></tr><tr><th>1</th><td>b&amp;b</td><td>25</td></tr></tbody></table><p>40 rows × 2 columns</p></div>"
    notebook("df", """{"output_type": "execute_result", "execution_count": 2, "metadata": {},
      "data": {"text/html": ${com.intellij.jupyter.core.jackson.writeValueAsString(html)}, "text/plain": ["  name  age"]}}""")
    val project = openProject(dir)
    val editor = openEditor(project)
    // Each extractor is asked for the keys of the only cell; the first that gives any is used.
    val keys = NotebookOutputDataKeyExtractor.EP_NAME.extensionList.firstNotNullOf { it.extract(editor, NotebookCellLines.get(editor).intervals.single()) }
    val key = keys.single() as JupyterTableOutputDataKey
    assertEquals(DSTableDataType.PANDAS_DATA_FRAME, key.dataType)
    // Execution count 2 comes from the output JSON.
    assertEquals(2, key.executionCount)
    val component = NotebookCellInlayManager.get(editor)!!.getCell(0).outputs.outputs.get().single().component as JupyterTableOutputComponent
    // The dimension text is filled in asynchronously, so it is polled for up to 10 s.
    withTimeout(10_000) { while (component.getDimensionText() == null) delay(20) }
    assertEquals("40 rows × 2 columns", component.getDimensionText())
    // The test expects this table to be registered under id 1.
    val retriever = DSTableDataManager.getInstance(project).getRetriever(DataId(1))!!
    assertEquals(listOf("name", "age"), retriever.dataFrameInfo.columnNames)
    // Loading from row 1 with a limit of 5 gives only the second body row, index first, with &amp;
    // decoded to &.
    assertEquals(listOf(listOf("1", "b&b", "25")), retriever.loadData(DataId(1), 1, 5).rows)
    Disposer.dispose(component)
    // Once disposed, the component reports no dimensions.
    assertEquals(null, component.getDimensionText())
  }

  /** Runs [source] on the kernel and registers its frame `df` as a live table; [check] gets the table's id. */
  private fun withLiveTable(source: String, check: suspend (Project, EditorImpl, DataId) -> Unit) = runBlocking {
    useTestPython()
    notebook(source)
    val project = openProject(dir)
    val editor = openEditor(project)
    val file = BackedNotebookVirtualFile.takeIfBacked(editor.virtualFile!!)!!
    // Errors of the task are rethrown, failing the test.
    val task = JupyterExecutionTask(file.notebook.getCell(0).source, JupyterExecutionTask.Options.cellExecution(CellPointer(0)), { throw it }, file, file, project)
    JupyterExecutionQueueStore.getQueue(project, file).submitTasksAndStart(listOf(task))
    try {
      // true means the cell ran without error; the wait is bounded at 60 s.
      assertEquals(true, withTimeout(60_000) { task.resultWaiter.await() })
      val executor = JupyterTableCommandExecutor(project, file, CellPointer(0), editor)
      // Registers df as a pandas data frame shown as "t: Out 1" and returns the new table's id,
      // which check receives.
      val id = DSTableDataManager.getInstance(project).addNewTableData(
        project, executor, DSTableOutputData("df", "t: Out 1", DSTableText("", ""), DSTableDataType.PANDAS_DATA_FRAME), Disposer.newDisposable(), true)
      check(project, editor, id)
    }
    finally {
      // The runtime is cleared and awaited before the project is disposed, even if check fails.
      JupyterRuntimeService.getInstance(project).clearRuntime(file.file).await()
      Disposer.dispose(project)
    }
  }

  @Test
  fun `filters and sorting of a live data frame run on the kernel`() =
    withLiveTable("import pandas as pd\ndf = pd.DataFrame({'name': ['ann', 'bob', None, 'dan'], 3: [31.0, float('nan'), 40.0, 25.0]})") { project, _, id ->
      val table = DSTableDataManager.getInstance(project).getRetriever(id)!!
      assertEquals(true, table.isDynamicTable)
      // The name column with None is object, and the number column with NaN is float64.
      assertEquals(listOf("object", "float64"), table.dataFrameInfo.columnTypes)
      // A filter column given only by its name.
      fun column(name: String) = object : GridColumn { override val name = name; override val columnNumber = 0 }
      // Sets the filters on the retriever, joined by operator, and loads up to 10 rows from row 0;
      // each row starts with the frame's index.
      fun rows(vararg filters: FilterExpression.SingleExpression, operator: FilterOperator = FilterOperator.AND): List<List<Any?>> {
        table.filters = FilterExpression.fromFlatExpression(filters.toList(), operator)
        return table.loadData(id, 0, 10).rows
      }
      // Only row 0 matches; a row lists the index, the name, then the value of column 3.
      assertEquals(listOf(listOf(0L, "ann", 31.0)), rows(FilterExpression.SingleExpression(column("name"), FilterComparisonType.EQUALS, "ann")))
      // A number is found by its text, and a column label need not be a string.
      assertEquals(listOf(2L, 3L), rows(FilterExpression.SingleExpression(column("3"), FilterComparisonType.EQUALS, "40.0"),
                                        FilterExpression.SingleExpression(column("name"), FilterComparisonType.EQUALS, "dan"),
                                        operator = FilterOperator.OR).map { it[0] })
      // IS_NONE finds row 2, whose name is None; the empty filter value goes unread.
      assertEquals(listOf(listOf(2L, null, 40.0)), rows(FilterExpression.SingleExpression(column("name"), FilterComparisonType.IS_NONE, "")))
      // Only row 1 has NaN in column 3.
      assertEquals(listOf(1L), rows(FilterExpression.SingleExpression(column("3"), FilterComparisonType.IS_NAN, "")).map { it[0] })
      // Joined by AND: rows 0 and 3 have both a number and a name, while row 1 is NaN and row 2
      // has no name.
      assertEquals(listOf(0L, 3L), rows(FilterExpression.SingleExpression(column("3"), FilterComparisonType.IS_NOT_NAN, ""),
                                        FilterExpression.SingleExpression(column("name"), FilterComparisonType.IS_NOT_NONE, "")).map { it[0] })
      // Filters are cleared first so the sort sees all four rows.
      table.filters = null
      // Key 2 is the third loaded column, the values of column 3; descending gives 40.0, 31.0,
      // 25.0 and NaN last, which is indices 2, 0, 3, 1.
      table.sortKeys = listOf(RowSorter.SortKey(2, SortOrder.DESCENDING))
      assertEquals(listOf(2L, 0L, 3L, 1L), table.loadData(id, 0, 10).rows.map { it[0] })
    }

  /**
   * Depth-first search of a component tree for every component of type, the root first.
   */
  private fun <T> find(type: Class<T>, root: Component): List<T> =
    listOfNotNull(root.takeIf { type.isInstance(it) }?.let(type::cast)) + ((root as? Container)?.components.orEmpty().flatMap { find(type, it) })

  @Test
  fun `a filter typed into the popup of a live table view narrows its rows`() =
    withLiveTable("import pandas as pd\ndf = pd.DataFrame({'name': ['ann', 'bob', 'cy']})\ndf") { _, editor, _ ->
      // The run gave the cell its output: the editor makes the cell's views anew, the table view reading the live frame.
      val cell = NotebookCellInlayManager.get(editor)!!.getCell(0).apply { update() }
      val view = cell.outputs.outputs.get().single().component as JupyterTableOutputComponent
      // Work on pooled threads is waited out before the grid is searched.
      ApplicationManager.getApplication().awaitPooledWork()
      // The view holds a single data grid panel; its result view is the table read below.
      val table = find(DataGridPanel::class.java, view).single().resultView
      // The test takes the statistics header as the sign that the table has loaded.
      withTimeout(10_000) { while (table.statisticsHeader == null) delay(20) }
      // Clicking Filter Rows opens the popup; lastShown gives its content.
      fun popup(): Component {
        find(JButton::class.java, view).single { it.text == "Filter Rows" }.doClick()
        return JBPopup.lastShown!!.content
      }
      // Waits out pooled work so the rows reflect the last filter, then reads column 1, the names
      // after the index.
      fun rows(): List<Any?> = ApplicationManager.getApplication().awaitPooledWork().let { (0 until table.rowCount).map { table.getValueAt(it, 1) } }
      assertEquals(listOf("ann", "bob", "cy"), rows())
      val filters = popup()
      // The popup has one text field; typing bob and pressing Apply sets that filter.
      find(JBTextField::class.java, filters).single().text = "bob"
      find(JButton::class.java, filters).single { it.text == "Apply" }.doClick()
      assertEquals(listOf("bob"), rows())
      // A fresh popup shows the current filter; its Delete button removes it, and all rows return.
      find(JButton::class.java, popup()).single { it.text == "Delete" }.doClick()
      assertEquals(listOf("ann", "bob", "cy"), rows())
    }

  @Test
  fun `removing filter rows of the popup, a middle one and then the last, removes those filters`() {
    // Four columns, a to d, each later filtered by equality with its own name.
    val columns = listOf("a", "b", "c", "d").map { object : GridColumn { override val name = it; override val columnNumber = 0 } }
    // A stub grid with an empty model and a bare result view, enough for DSFilterView to build its
    // popup in this test.
    val grid = object : DataGrid, UserDataHolderBase() {
      override val project = Project(dir.path)
      override val dataHookup = object : GridDataHookUp<GridRow, GridColumn> {}
      override val resultView = TableResultView()
      override fun getDataModel(type: DataAccessType) = GridModel<GridRow, GridColumn>()
      override fun dispose() {}
    }
    val view = DSFilterView(grid, columns, FilterComparisonType.entries)
    // The popup starts with four filter rows joined by AND.
    val popup = view.createPopUp(FilterExpression.fromFlatExpression(columns.map { FilterExpression.SingleExpression(it, FilterComparisonType.EQUALS, it.name) }, FilterOperator.AND))
    val event = AnActionEvent(DataContext { null })
    // row indexes all action buttons in the popup; the first child of a button's group is taken as
    // the action that removes that filter row.
    fun removeRow(row: Int) = (find(ActionButton::class.java, popup.content)[row].action as ActionGroup).getChildren(event).first().actionPerformed(event)
    // Removing index 2 drops c; the rows then shift, so index 2 is d, the last one.
    removeRow(2)
    removeRow(2)
    // Only a and b remain.
    assertEquals(listOf("a", "b"), view.getFilters()!!.getFlatFilterExpression().map { it.filterValue })
  }

  @Test
  fun `a table view closed while its frame loads leaves no table behind`() =
    withLiveTable("import pandas as pd\ndf = pd.DataFrame({'name': ['ann']})\ndf") { project, editor, id ->
      val file = BackedNotebookVirtualFile.takeIfBacked(editor.virtualFile!!)!!
      // The busy kernel holds back the view's load of the frame.
      JupyterCellExecutor.silentExecuteViaSession(JupyterRuntimeService.getInstance(project).getNotebookSession(file)!!, "import time\ntime.sleep(2)")
      val view = NotebookCellInlayManager.get(editor)!!.getCell(0).apply { update() }.outputs.outputs.get().single().component as JupyterTableOutputComponent
      // Waits until the view has built a child while its load is held back by the sleeping kernel.
      withTimeout(10_000) { while (view.componentCount == 0) delay(20) }
      // Disposed while the load of the frame is still pending.
      Disposer.dispose(view)
      ApplicationManager.getApplication().awaitPooledWork()
      // The view's own table would take the id after the live table's; it must not be left
      // registered.
      assertEquals(null, DSTableDataManager.getInstance(project).getRetriever(DataId(id.id + 1)))
    }

  @Test
  fun `a described data frame gets a statistics header in the mode of the settings`() =
    withLiveTable("import pandas as pd\ndf = pd.DataFrame({'age': [31, 25, 40]})") { project, _, id ->
      val model = GridModel<GridRow, GridColumn>()
      val retriever = DSTableDataManager.getInstance(project).getRetriever(id)!!
      val view = TableResultView()
      val grid = object : DataGrid, UserDataHolderBase() {
        override val project = project
        // The hookup binds the retriever and id to the model; its loader feeds the statistics
        // table below.
        override val dataHookup = DSDataHookUp(retriever, id, model)
        override val resultView = view
        override fun getDataModel(type: DataAccessType) = model
        override fun dispose() {}
      }
      val table = DSTableWithStatistics(grid, (grid.dataHookup as DSDataHookUp).loader)
      // The fetch is awaited, then the header is polled for, up to 10 s.
      table.fetchData(retriever, false).await()
      withTimeout(10_000) { while (view.statisticsHeader == null) delay(20) }
      // Statistics of the only column, keyed by name.
      val statistics = view.statisticsHeader!!.columnStatistics.single().associate { it.name to it.value }
      // Three ages with a maximum of 40 give count 3.0 and max 40.0, as text.
      assertEquals(listOf("3.0", "40.0"), listOf(statistics["count"], statistics["max"]))
      // The panel starts in mode OFF.
      assertEquals(StatisticsPanelMode.OFF, view.statisticsPanelMode)
      DSTablesSettingsState.instance.statisticsPanelsDefaultMode = StatisticsPanelMode.DETAILED
      // The new default mode reaches the header only once a settings change is published on the
      // message bus.
      ApplicationManager.getApplication().messageBus.syncPublisher(DSTablesSettingsChangeListener.DS_TABLES_SETTINGS_TOPIC).settingsChanged()
      assertEquals(StatisticsPanelMode.DETAILED, view.statisticsHeader!!.statisticsPanelMode)
      // Disposes the stub grid built in this test.
      Disposer.dispose(grid)
    }
}
