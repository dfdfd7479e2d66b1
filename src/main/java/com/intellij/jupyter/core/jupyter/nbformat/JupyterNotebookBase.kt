/*
 * Wraps a parsed notebook JSON tree and exposes its cells, metadata, kernel spec and language info
 * as objects, with setters writing into that same ObjectNode through the schema or the metadata
 * object. A read-write lock guards the cells array. Reads build fresh JupyterCellBase wrappers
 * over the cell nodes, while insertion and removal take the write lock. Changes then call
 * notifyNotebookChanged and, for insertions and removals, the cellCountListeners multicaster,
 * after the lock is released. Saving deep-copies the tree, runs the schema and converter pre-save
 * steps on the copy, and serializes it with a pretty printer that controls indentation, empty
 * brackets and the final line ending.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.PrettyPrinter
import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.lang.JupyterDialectProvider
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.LineSeparator
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.containers.ContainerUtil
import java.io.Writer
import java.lang.invoke.MethodHandles
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class JupyterNotebookBase(
  override val json: ObjectNode,
  private val schema: JupyterNotebookSchema
) : JupyterMetadataAwareBase(), JupyterNotebook {

  @Volatile
  override var listeners: JupyterListeners = JupyterListeners()

  /**
   * Guards reads and structural edits of the cells array; wrappers are rebuilt from nodes on each
   * access, so they hold no state of their own beyond the shared nodes.
   */
  private val cellsLock = ReentrantReadWriteLock()

  override val metadata = schema.getMetadata(json)
  override val version: JupyterNotebookSchemaVersion
    get() = schema.version

  /**
   * Returns a new list of new wrappers each call, but every wrapper still points at the live cell
   * node.
   */
  override fun computeCells(): List<JupyterCell> = cellsLock.read {
    cellsNode.map { createCell(it as ObjectNode) }.toList()
  }

  override var kernelSpec: JupyterKernelSpec?
    get() = schema.getJupyterKernelSpec(json)
    set(value) {
      schema.setJupyterKernelSpec(json, value)
      notifyNotebookChanged(this)
    }

  override var languageInfo: JupyterLanguageInfo?
    get() = metadata.getObject("language_info")?.let {
      JupyterLanguageInfoBase(
        it.getString("name") ?: return null,
        it.getString("file_extension"),
        it.getString("mimetype")
      )
    }
    set(value) {
      // Null removes the key entirely instead of writing empty fields; listeners are notified in
      // both cases.
      if (value != null) {
        metadata.setObject("language_info") {
          setString("name", value.name)
          setString("file_extension", value.fileExtension)
          setString("mimetype", value.mimeType)
        }
      }
      else {
        metadata.remove("language_info")
      }
      notifyNotebookChanged(this)
    }

  /**
   * Tries the notebook's language data first, then the default dialect unless it is Language.ANY,
   * then plain text; whichever wins is passed through provideDialect.
   */
  override val language: Language
    get() =
      (getLanguage(getLanguageData(this))
       ?: sequenceOf(JupyterDialectProvider.getDefaultDialect()).firstOrNull { it != Language.ANY }
       ?: PlainTextLanguage.INSTANCE).promoteToJupyterPythonIfNecessary()

  override fun addCell(builder: JupyterCellBuilder.() -> Unit): JupyterCell {
    // Appends by inserting at the current size.
    return addCell(cellsNode.size(), builder)
  }

  override fun addCell(index: Int, builder: JupyterCellBuilder.() -> Unit): JupyterCell {
    // The builder runs and is checked before the lock is taken, so an incompatible builder throws
    // JupyterNotebookException without inserting any node.
    JupyterCellBase.JupyterCellBuilderBase(notebook = this, jupyterSchema = schema).let { jupyterCellBuilder ->
      jupyterCellBuilder.builder()

      checkCellBuilder(jupyterCellBuilder)

      val cellAdded = cellsLock.write {
        val cellsArray = cellsNode
        if (index > cellsArray.size() + 1) {
          throw IllegalStateException("Trying to add cell to index $index outside of cells range ${cellsArray.size()}")
        }
        // insertObject shifts later cells right and returns an empty object that build fills in
        // under the same write lock.
        val node = cellsArray.insertObject(index)
        jupyterCellBuilder.build(node)
      }

      // Notifications run after the write lock is released, so listeners may read cells without
      // contending with this thread.
      notifyNotebookChanged(this)
      listeners.cellCountListeners.multicaster.onCellCountChanged(CellAdded(this, cellAdded, index = index))

      return cellAdded
    }
  }

  override fun removeCell(index: Int) {
    // Carries the outcome out of the locked block so listeners are notified only for a real
    // removal; an out-of-range index only logs a warning.
    var removed = false
    cellsLock.write {
      val cellsArray = cellsNode
      if (index < cellsArray.size()) {
        cellsArray.remove(index)
        removed = true
      }
      else {
        LOG.warn("Trying to remove cell from index $index outside of cells range ${cellsArray.size()}")
      }
    }

    if (removed) {
      notifyNotebookChanged(this)
      listeners.cellCountListeners.multicaster.onCellCountChanged(CellRemoved(this, index = index))
    }
  }

  override fun getCell(index: Int): JupyterCell {
    // For an index past the end, ArrayNode.get returns null and the cast throws; use getCellOrNull
    // for a checked lookup.
    return cellsLock.read { createCell(cellsNode[index] as ObjectNode) }
  }

  override fun getCellOrNull(index: Int): JupyterCell? {
    // The read lock is reentrant, so the nested read inside getCell does not block.
    return cellsLock.read { if (index >= 0 && index < cellsNode.size()) getCell(index) else null }
  }

  override fun cellsCount(): Int = cellsLock.read { cellsNode.size() }

  private fun checkCellBuilder(builder: JupyterCellBuilder) {
    if (!builder.isCompatible(schema)) {
      throw JupyterNotebookException("Version of notebook cell builder ${builder} is incompatible with notebook version $schema")
    }
  }

  /**
   * Looked up from json on every access; a missing or non-array cells element throws
   * JupyterNotebookException.
   */
  private val cellsNode: ArrayNode
    get() = schema.getCells(json).let { cellsNode ->
      if (cellsNode != null && cellsNode.isArray) {
        cellsNode as ArrayNode
      }
      else throw JupyterNotebookException("Can't find proper cells element: $cellsNode")
    }

  private fun createCell(content: ObjectNode): JupyterCellBase {
    return JupyterCellBase(this, content, schema.getCellSchema())
  }

  override fun setMetadata(key: String, value: JsonNode) {
    super.setMetadata(key, value)
    notifyNotebookChanged(this)
  }

  override fun removeMetadata(key: String) {
    super.removeMetadata(key)
    notifyNotebookChanged(this)
  }

  override fun getContent(): ObjectNode {
    return json
  }

  /**
   * Produces one "#%%" marker line per cell followed by its source, joined with newlines; a code
   * cell "x=1" followed by another "y" gives "#%%\nx=1\n#%%\ny" when code cells have no suffix.
   */
  override fun asSource(): CharSequence {
    return StringBuilder().also { sb ->
      computeCells()
        .asSequence()
        .flatMap { sequenceOf("${getCellMarkerSource(it)}${commentHeaders(it.source)}") }
        .joinTo(sb, "\n")
    }
  }

  private fun commentHeaders(source: CharSequence): String {
    val header = "#%%"

    // Turns in-cell lines beginning with "#%%" into "##%%" so they are not read as cell markers;
    // "a\n#%%b" becomes "a\n##%%b".
    var commentedSource = source.split("\n$header").joinToString("\n#$header")

    if (source.startsWith(header)) {
      commentedSource = "#$commentedSource"
    }

    return commentedSource
  }

  private fun getCellMarkerSource(cell: JupyterCell): CharSequence {
    // Cell types absent from nonCodeCellTypeToSuffix get a bare "#%%" marker.
    val cellSuffix = nonCodeCellTypeToSuffix[cell.cellType] ?: ""
    return "#%%$cellSuffix\n"
  }

  /**
   * Runs without the cells lock; mismatched cell types are logged as an error but the swap still
   * goes ahead.
   */
  override fun swapCellsData(firstOrdinal: Int, secondOrdinal: Int) {
    val cellsArray = cellsNode
    val first = cellsArray[firstOrdinal] as ObjectNode
    val second = cellsArray[secondOrdinal] as ObjectNode

    val firstCell = createCell(first)
    val secondCell = createCell(second)
    if (firstCell.cellType != secondCell.cellType) {
      thisLogger().error("cannot swap cells with different types ${firstCell.cellType} and ${secondCell.cellType}")
    }
    schema.getCellSchema().swapCellsData(first, second)
    notifyNotebookChanged(this)
  }

  override fun writeJson(writer: Writer, lineSeparator: String?) {
    // Requires write access, and the deep copy is taken under the read lock so the pre-save
    // conversions below change only the copy, never the live tree.
    ThreadingAssertions.assertWriteAccess()
    val jsonDeepCopy: ObjectNode = cellsLock.read {
      json.deepCopy()
    }

    // The copy gets a fresh default JupyterListeners, so edits made by the converter notify
    // nobody.
    val notebookDeepCopyWithNoListeners = JupyterNotebookBase(jsonDeepCopy, schema)

    schema.beforeSave(jsonDeepCopy)
    JupyterNotebookConverter.convertBeforeSave(notebookDeepCopyWithNoListeners)

    jackson
      .writer(JupyterPrettyPrinter.getPrettyPrinter(lineSeparator))
      .writeValue(writer, jsonDeepCopy)
  }

  /**
   * Linear scan over all cells; a null id matches the first cell whose id the cell schema reports
   * as null.
   */
  override fun getCellById(id: String?): JupyterCell? =
    cellsNode.find { schema.getCellSchema().getCellId(it as ObjectNode) == id }?.let { createCell(it as ObjectNode) }

  fun getCellByInterval(cellPointer: NotebookIntervalPointer): JupyterCell? =
    cellPointer.get()?.let {
      getCellOrNull(it.ordinal)
    }

  /**
   * Writes one-space indentation with the chosen line separator and ": " between field names and
   * values.
   */
  class JupyterPrettyPrinter private constructor(private val indenter: DefaultIndenter) : DefaultPrettyPrinter() {

    private constructor(lineSeparator: String) : this(DefaultIndenter(" ", lineSeparator))

    /**
     * Jackson calls this for each write; each instance shares the indenter, and so the line
     * separator.
     */
    override fun createInstance(): DefaultPrettyPrinter = JupyterPrettyPrinter(indenter).apply {
      this.indentArraysWith(this.indenter)
      this.indentObjectsWith(this.indenter)
    }

    override fun writeObjectFieldValueSeparator(g: JsonGenerator) {
      g.writeRaw(": ")
    }

    // Empty objects and arrays are closed without writing indentation before the closing bracket
    override fun writeEndObject(g: JsonGenerator?, nrOfEntries: Int) {
      if (!_objectIndenter.isInline) {
        --_nesting
      }
      // With no entries nothing is indented, so an empty object prints as "{}" rather than "{"
      // newline "}".
      if (nrOfEntries > 0) { // here is the difference
        _objectIndenter.writeIndentation(g, _nesting)
      }
      g!!.writeRaw('}')

      // After the top-level object closes, a trailing line separator is added only when the
      // registry flag is on.
      if (_nesting == 0 && Registry.get("jupyter.ipynb.eol.file.ending").asBoolean()) {
        g.writeRaw(indenter.eol)
      }
    }

    override fun writeEndArray(g: JsonGenerator, nrOfValues: Int) {
      if (!_arrayIndenter.isInline) {
        --_nesting
      }
      // Same rule as for objects: an empty array prints as "[]".
      if (nrOfValues > 0) { // here is the difference
        _arrayIndenter.writeIndentation(g, _nesting)
      }
      g.writeRaw(']')
    }

    companion object {
      /**
       * Null falls back to the shared LF printer; any other separator gets one cached printer per
       * separator string.
       */
      fun getPrettyPrinter(lineSeparator: String? = LineSeparator.LF.separatorString): PrettyPrinter {
        if (lineSeparator == null) {
          return defaultPrinter
        }
        return printersCache.getOrPut(lineSeparator) {
          JupyterPrettyPrinter(lineSeparator)
        }
      }

      @Suppress("DuplicatedCode")
      private val printersCache = ContainerUtil.createSoftValueMap<String, JupyterPrettyPrinter>()

      private val defaultPrinter: PrettyPrinter = JupyterPrettyPrinter(LineSeparator.LF.separatorString)
    }
  }

  companion object {
    private val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())
    private fun Language.promoteToJupyterPythonIfNecessary(): Language {
      return JupyterDialectProvider.provideDialect(this)
    }
  }
}
