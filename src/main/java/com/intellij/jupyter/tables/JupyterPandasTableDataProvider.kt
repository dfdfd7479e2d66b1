/*
 * Reads pandas frames two ways. The static path runs the regex-based HtmlTable parser over the
 * output's HTML. The dynamic path builds Python source, runs it through the DSTableCommandExecutor
 * and reads the last printed line as JSON through runJson. Sorting and filtering only build pandas
 * expression strings around the variable. Columns are found by their printed name through
 * columnByName, and every user text is quoted with pyString. The companion's mapper and regexes
 * are the only shared state, and none of them change.
 */
package com.intellij.jupyter.tables

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.scientific.tables.DSTableDataException
import com.intellij.scientific.tables.DSTableRawData
import com.intellij.scientific.tables.DataId
import com.intellij.scientific.tables.api.ColumnDescriptionStatistics
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DescriptionStatisticsValue
import com.intellij.scientific.tables.api.TableStatisticsData
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataProvider
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.FilterComparisonType
import com.intellij.scientific.tables.api.FilterExpression
import javax.swing.RowSorter
import javax.swing.SortOrder

/**
 * Reads pandas DataFrames: from the HTML table of the output, or from the live variable through
 * Python commands that print JSON. Filtering and sorting give the expression of the shown frame.
 */
class JupyterPandasTableDataProvider : DSTableDataProvider {
  /**
   * The same type is written into every frame info as its tableType and gives its documentation
   * URL.
   */
  override val type: DSTableDataType get() = DSTableDataType.PANDAS_DATA_FRAME

  override val isFallbackToStaticTableSupported: Boolean get() = true

  /**
   * Every comparison type is offered, so the when in mask has to keep a branch for each entry.
   */
  override val supportedFilterComparisonTypes: List<FilterComparisonType> get() = FilterComparisonType.entries.toList()

  override fun parseStaticTableToFrameInfo(text: String): DSDataFrameInfo {
    // HtmlTable.parse throws a DSTableDataException when the text has no table at all.
    val table = HtmlTable.parse(text)
    // A truncated frame shows only some rows; its caption gives the whole size.
    val rows = SIZE_CAPTION.find(text)?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull() ?: table.body.size
    val columnNames = table.header.drop(table.indexWidth)
    // HTML carries no dtypes, so each column is reported as "object".
    return DSDataFrameInfo(rows, table.indexWidth, columnNames, columnNames.map { "object" }, tableType = type,
                           documentationUrl = type.documentationUrl)
  }

  override fun parseStaticTableToTableData(id: DataId, table: String): DSTableRawData {
    val parsed = HtmlTable.parse(table)
    // The header is kept whole here, index header cells included, unlike
    // parseStaticTableToFrameInfo, which drops them.
    return DSTableRawData(id, parsed.header, parsed.body)
  }

  override fun loadDynamicTableDataFrameInfo(commandExecutor: DSTableCommandExecutor, tableVariable: String,
                                             textTableOutput: String): DSDataFrameInfo {
    // The variable expression is evaluated once into the __ds_ temporary, which is deleted
    // afterwards. Labels and dtypes are sent as str so the one printed line is always valid JSON.
    val json = runJson(commandExecutor, """
      import json as __ds_json
      __ds_frame = $tableVariable
      print(__ds_json.dumps({"rows": int(__ds_frame.shape[0]), "index": int(__ds_frame.index.nlevels),
                             "columns": [str(c) for c in __ds_frame.columns], "types": [str(t) for t in __ds_frame.dtypes],
                             "stats": [[[str(k), str(v)] for k, v in __ds_frame.iloc[:, i].describe().items()]
                                       for i in range(__ds_frame.shape[1])]}))
      del __ds_frame
    """.trimIndent())
    // describe() of each column, e.g. count, mean and max of a number column.
    val statistics = json.path("stats").map { column ->
      ColumnDescriptionStatistics(column.map { DescriptionStatisticsValue(it[0].asText(), it[1].asText()) })
    }
    // Jackson's path gives a missing node for an absent key; asInt then yields 0 and map yields an
    // empty list.
    return DSDataFrameInfo(json.path("rows").asInt(), json.path("index").asInt(),
                           json.path("columns").map { it.asText() }, json.path("types").map { it.asText() },
                           tableType = type, documentationUrl = type.documentationUrl,
                           dataStatistics = object : TableStatisticsData {
                             override val tableStatisticsData: List<ColumnDescriptionStatistics> = statistics
                           })
  }

  override fun loadDynamicTableData(commandExecutor: DSTableCommandExecutor, dataId: DataId, tableVariable: String,
                                    format: String?, start: Int, end: Int): DSTableRawData {
    // The iloc slice excludes end, so start 0 and end 50 read rows 0 to 49. In split orientation
    // the reply holds the "index", "columns" and "data" arrays, and default_handler=str turns
    // values JSON cannot hold into text.
    val json = runJson(commandExecutor, "print(($tableVariable).iloc[$start:$end].to_json(orient='split', date_format='iso', default_handler=str))")
    // A multi-level index sends each entry as an array. For example, a first entry ["a", 1] gives
    // two blank index headers, and a plain index gives one.
    val indexNames = List(json.path("index").firstOrNull()?.takeIf { it.isArray }?.size() ?: 1) { "" }
    // zip stops at the shorter array, and each row is its index cells followed by its data cells.
    val rows = json.path("index").zip(json.path("data")) { index, row ->
      (if (index.isArray) index.map { it.cellValue() } else listOf(index.cellValue())) + row.map { it.cellValue() }
    }
    return DSTableRawData(dataId, indexNames + json.path("columns").map { it.asText() }, rows)
  }

  /** Columns left of [indexColumnWidth] are the index: sorting by one of them sorts by the index. */
  override fun getSortingCommand(tableVariable: String, sortKeys: List<RowSorter.SortKey>, columns: List<String>,
                                 indexColumnWidth: Int): String {
    // UNSORTED keys are dropped; with none left, the frame is returned unsorted.
    val keys = sortKeys.filter { it.sortOrder != SortOrder.UNSORTED }
    if (keys.isEmpty()) return tableVariable
    val first = keys.first()
    // When the first key is an index column, only that index level is sorted and the other keys
    // are ignored. For example, column 1 descending gives sort_index(level=1, ascending=False).
    if (first.column < indexColumnWidth) {
      return "($tableVariable).sort_index(level=${first.column}, ascending=${pyBool(first.sortOrder == SortOrder.ASCENDING)})"
    }
    // Index columns after the first key are skipped, and table positions are shifted by the index
    // width. For example, width 1 with keys on columns 3 ascending and 2 descending gives
    // columns[2] and columns[1] with ascending=[True, False].
    val byColumns = keys.filter { it.column >= indexColumnWidth }
    val names = byColumns.joinToString(", ") { columnByName(tableVariable, columns[it.column - indexColumnWidth]) }
    val ascending = byColumns.joinToString(", ") { pyBool(it.sortOrder == SortOrder.ASCENDING) }
    return "($tableVariable).sort_values(by=[$names], ascending=[$ascending])"
  }

  override fun getFilteringCommand(tableVariable: String, filters: FilterExpression?, tableColumnsNumber: Int): String {
    // A null filter leaves the frame as it is.
    filters ?: return tableVariable
    return "($tableVariable)[${mask(tableVariable, filters)}]"
  }

  /**
   * Each side is parenthesised because Python's & and | bind tighter than comparisons.
   */
  private fun mask(frame: String, filter: FilterExpression): String = when (filter) {
    is FilterExpression.And -> "(${mask(frame, filter.left)} & ${mask(frame, filter.right)})"
    is FilterExpression.Or -> "(${mask(frame, filter.left)} | ${mask(frame, filter.right)})"
    is FilterExpression.SingleExpression -> {
      val column = "($frame)[${columnByName(frame, filter.column.name)}]"
      when (filter.condition) {
        // Values are compared as the table shows them, so "3" finds the integer 3 and the text "3".
        FilterComparisonType.EQUALS -> "($column.astype(str) == ${pyString(filter.filterValue)})"
        // Only NaN is unequal to itself. The float check keeps this lambda from comparing strings
        // or None, and ~ inverts the boolean mask.
        FilterComparisonType.IS_NAN -> "$column.map(lambda v: isinstance(v, float) and v != v)"
        FilterComparisonType.IS_NOT_NAN -> "~$column.map(lambda v: isinstance(v, float) and v != v)"
        FilterComparisonType.IS_NONE -> "$column.map(lambda v: v is None)"
        FilterComparisonType.IS_NOT_NONE -> "~$column.map(lambda v: v is None)"
      }
    }
  }

  /** The frame's column whose printed name is [name]; column labels need not be strings. */
  private fun columnByName(frame: String, name: String): String =
    "($frame).columns[[str(c) for c in ($frame).columns].index(${pyString(name)})]"

  /**
   * The kernel may print other lines before the JSON, so only the last non-blank line is parsed.
   * Output that is empty or all blank fails here, and unparsable output is reported with its first
   * 200 characters.
   */
  private fun runJson(commandExecutor: DSTableCommandExecutor, code: String): JsonNode {
    val output = commandExecutor.executeCommand(code).trim().lines().lastOrNull { it.isNotBlank() }
                 ?: throw DSTableDataException("The table command printed nothing")
    return try {
      mapper.readTree(output)
    }
    catch (e: Exception) {
      throw DSTableDataException("Unexpected table data: ${output.take(200)}", e)
    }
  }

  /**
   * Integral numbers become Long and other numbers Double. JSON null becomes null, and anything
   * else becomes its text.
   */
  private fun JsonNode.cellValue(): Any? = when {
    isNull -> null
    isIntegralNumber -> longValue()
    isNumber -> doubleValue()
    isBoolean -> booleanValue()
    else -> asText()
  }

  /** The rows of an HTML table: the header cells of its first row and the cells of each body row. */
  private class HtmlTable(val header: List<String>, val body: List<List<String>>, val indexWidth: Int) {
    companion object {
      /**
       * Only the first table counts. Without a thead the header is empty, and without a tbody the
       * whole table is searched for rows.
       */
      fun parse(html: String): HtmlTable {
        val table = TABLE.find(html)?.value ?: throw DSTableDataException("The output holds no table")
        val head = THEAD.find(table)?.value.orEmpty()
        val body = TBODY.find(table)?.value ?: table
        // Only the first row of the thead is read, so a header of several rows keeps just its
        // first.
        val headerCells = ROW.find(head)?.let { cells(it.value) }.orEmpty()
        // Rows without th or td cells are dropped, so an empty tr does not make an empty row.
        val bodyRows = ROW.findAll(body).map { row -> CELL.findAll(row.value).toList() }.filter { it.isNotEmpty() }.toList()
        // The index cells of a body row are header cells (th), its values are data cells (td).
        val indexWidth = bodyRows.firstOrNull()?.takeWhile { it.groupValues[1] == "th" }?.size ?: 0
        return HtmlTable(headerCells, bodyRows.map { row -> row.map { text(it.groupValues[2]) } }, indexWidth)
      }

      private fun cells(row: String): List<String> = CELL.findAll(row).map { text(it.groupValues[2]) }.toList()

      /**
       * Tags are stripped before entities are decoded, and &amp; is decoded last so that
       * "&amp;lt;" ends as "&lt;" rather than "<".
       */
      private fun text(cell: String): String = cell.replace(TAG, "").trim()
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")

      private val TABLE = Regex("<table\\b.*?</table>", RegexOption.DOT_MATCHES_ALL)
      private val THEAD = Regex("<thead\\b.*?</thead>", RegexOption.DOT_MATCHES_ALL)
      private val TBODY = Regex("<tbody\\b.*?</tbody>", RegexOption.DOT_MATCHES_ALL)
      private val ROW = Regex("<tr\\b.*?</tr>", RegexOption.DOT_MATCHES_ALL)
      /**
       * The \1 backreference makes a th close with </th> and a td with </td>. Group 1 is the cell
       * kind and group 2 its inner HTML, matched lazily.
       */
      private val CELL = Regex("<(th|td)\\b[^>]*>(.*?)</\\1>", RegexOption.DOT_MATCHES_ALL)
      private val TAG = Regex("<[^>]*>")
    }
  }

  private companion object {
    val mapper = ObjectMapper()
    /**
     * The caption's row count may hold thousands separators, which parseStaticTableToFrameInfo
     * strips.
     */
    val SIZE_CAPTION = Regex("<p>([\\d,]+) rows × \\d+ columns</p>")

    fun pyBool(value: Boolean): String = if (value) "True" else "False"

    /**
     * Backslashes are escaped first so that the escapes added later are not doubled. For example,
     * it's becomes 'it\'s'.
     */
    fun pyString(value: String): String =
      "'" + value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'"
  }
}
