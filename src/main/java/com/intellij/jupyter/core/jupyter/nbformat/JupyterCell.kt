package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.time.ZonedDateTime
import com.intellij.util.containers.CollectionFactory
import java.util.UUID

/** One cell of a notebook, read and written through the cell's JSON. */
interface JupyterCell {
  /**
   * The cell's own JSON object; every property below reads and writes it in place.
   */
  val json: ObjectNode
  var id: String?
  var cellType: JupyterCellType
  var source: String
  var outputs: JupyterOutputs?
  var executionCount: Int?
  var metadata: JupyterMetadata
  var executing: Boolean
  var executionStartTime: ZonedDateTime?

  /** The files a markdown cell embeds (e.g. pasted images), by name. */
  val attachments: JupyterCellAttachments get() = JupyterCellAttachments(json)

  /** One entry of the cell's metadata, or null. */
  fun getMetadata(key: String): JsonNode? = metadata.json.get(key)
  fun setMetadata(key: String, value: JsonNode) { metadata.json.set<JsonNode>(key, value) }
  fun removeMetadata(key: String) { metadata.json.remove(key) }
  var executionEndTime: ZonedDateTime?
}

interface JupyterCellBuilder {
  var cellType: JupyterCellType
  var source: String
  var executionCount: Int?
  fun isCompatible(schema: JupyterNotebookSchema): Boolean
  fun build(node: ObjectNode): JupyterCell
}

/** Reads and writes the cell fields of one nbformat version. */
interface JupyterCellSchema {
  fun getCellId(json: ObjectNode): String?
  fun getCellType(json: ObjectNode): JupyterCellType
  fun getSource(json: ObjectNode): String?
  fun setSource(json: ObjectNode, source: String?)
  fun fill(json: ObjectNode, type: JupyterCellType, source: String, executionCount: Int?)

  /** Exchanges source, outputs, count and metadata of two cells of the same type. */
  fun swapCellsData(first: ObjectNode, second: ObjectNode) {
    // A key missing on one side is removed from the other, so neither keeps a stale value;
    // attachments move with the source.
    for (key in listOf("source", "outputs", "execution_count", "metadata", "attachments")) {
      val a = first.get(key)
      val b = second.get(key)
      if (b == null) first.remove(key) else first.set<JsonNode>(key, b)
      if (a == null) second.remove(key) else second.set<JsonNode>(key, a)
    }
  }
}

class JupyterCellBase(private val notebook: JupyterNotebook,
                      override val json: ObjectNode,
                      private val schema: JupyterCellSchema) : JupyterCell {
  override var id: String?
    get() = schema.getCellId(json)
    set(value) {
      // Null removes the key instead of writing JSON null.
      if (value == null) json.remove("id") else json.put("id", value)
    }

  /** A new type rebuilds the cell's fields for that type; its id, metadata and source stay. */
  override var cellType: JupyterCellType
    get() = schema.getCellType(json)
    set(value) {
      // Setting the same type changes nothing and fires no change event.
      if (value == cellType) return
      // Taken before removeAll clears the object.
      val kept = listOf("id", "metadata", "outputs", "execution_count").associateWith { json.get(it) }
      val text = source
      // removeAll keeps the same ObjectNode, so the runtime state keyed by its identity survives
      // the type change.
      json.removeAll()
      // The run count is written as null here; the old one comes back below only if fill wrote
      // that key.
      schema.fill(json, value, text, null)
      // Outputs and the run count stay where the new type has them too: a data-input cell saved as code keeps its results.
      kept.forEach { (key, node) -> if (node != null && (key == "id" || key == "metadata" || json.has(key))) json.set<JsonNode>(key, node) }
      notifyNotebookChanged(notebook)
    }

  override var source: String
    get() = schema.getSource(json) ?: ""
    set(value) {
      // Every assignment fires notebookChanged, even when the text is unchanged.
      schema.setSource(json, value)
      notifyNotebookChanged(notebook)
    }

  /** A live view of the cell's outputs; null for a cell that has none (markdown, raw). */
  override var outputs: JupyterOutputs?
    get() = (json.get("outputs") as? ArrayNode)?.let { JupyterOutputsBase(it, V4JupyterOutputSchema) }
    set(value) {
      // nbformat requires the outputs array on code cells, so clearing leaves it empty.
      if (value == null) {
        // A markdown or raw cell that has no outputs key stays without one.
        if (json.has("outputs") || cellType == JupyterCellType.CODE) json.putArray("outputs")
      }
      else json.set<JsonNode>("outputs", value.json.deepCopy())
      notifyNotebookChanged(notebook)
    }

  override var executionCount: Int?
    get() = json.get("execution_count")?.takeIf { it.isNumber }?.asInt()
    set(value) {
      // Null is written as JSON null, so the key stays present.
      if (value == null) json.putNull("execution_count") else json.put("execution_count", value)
      notifyNotebookChanged(notebook)
    }

  override var metadata: JupyterMetadata
    get() = JupyterMetadata(json.withObjectProperty("metadata"))
    set(value) {
      // Stores a copy, so later changes to [value] do not reach the cell; no change event is
      // fired.
      json.set<JsonNode>("metadata", value.json.deepCopy())
    }

  /**
   * Runtime fields live outside the JSON, so they are never saved with the notebook.
   */
  override var executing: Boolean
    get() = runtimeState(json).executing
    set(value) {
      runtimeState(json).executing = value
    }

  override var executionStartTime: ZonedDateTime?
    get() = runtimeState(json).startTime
    set(value) {
      runtimeState(json).startTime = value
    }

  override var executionEndTime: ZonedDateTime?
    get() = runtimeState(json).endTime
    set(value) {
      runtimeState(json).endTime = value
    }

  override fun toString(): String = "JupyterCell($cellType, ${source?.take(30)})"

  class JupyterCellBuilderBase(private val notebook: JupyterNotebook,
                               private val jupyterSchema: JupyterNotebookSchema) : JupyterCellBuilder {
    override var cellType: JupyterCellType = JupyterCellType.CODE
    override var source: String = ""
    override var executionCount: Int? = null

    /**
     * Only the nbformat version is compared.
     */
    override fun isCompatible(schema: JupyterNotebookSchema): Boolean = schema.version == jupyterSchema.version

    override fun build(node: ObjectNode): JupyterCell {
      // fill writes into the caller's node, and the new cell wraps that same node.
      jupyterSchema.getCellSchema().fill(node, cellType, source, executionCount)
      return JupyterCellBase(notebook, node, jupyterSchema.getCellSchema())
    }

    override fun toString(): String = "JupyterCellBuilder(${jupyterSchema.version})"
  }

  /** State that lives while the notebook is open and is never saved. */
  private class RuntimeState {
    var executing = false
    var startTime: ZonedDateTime? = null
    var endTime: ZonedDateTime? = null
  }

  companion object {
    /**
     * Identity keys keep separate states for two equal cell JSONs; weak keys let a state go once
     * its node is unreachable.
     */
    private val runtimeStates = CollectionFactory.createConcurrentWeakIdentityMap<ObjectNode, RuntimeState>()
    private fun runtimeState(json: ObjectNode): RuntimeState = runtimeStates.getOrPut(json) { RuntimeState() }

    /**
     * The first 8 hex digits of a random UUID, e.g. 3f2a9c1e, all of them random bits.
     */
    fun newCellId(): String = UUID.randomUUID().toString().take(8)
  }
}

/** Splits text into nbformat's list of lines, each but the last keeping its line feed. */
fun toMultilineJson(text: String): ArrayNode = jackson.createArrayNode().apply {
  // E.g. "a\nb" gives ["a\n", "b"], "a\n" gives ["a\n"], and empty text gives an empty array.
  var start = 0
  while (start < text.length) {
    // The end lies just past the line feed, so the feed stays in its entry.
    val end = text.indexOf('\n', start).let { if (it < 0) text.length else it + 1 }
    add(text.substring(start, end))
    start = end
  }
}

/** Reads an nbformat multiline string: a string or a list of lines. */
fun fromMultilineJson(node: JsonNode?): String? = when {
  // A JSON null reads as null, not as the text "null".
  node == null || node.isNull -> null
  // Entries are joined with nothing between them, since each already ends in its line feed.
  node.isArray -> node.joinToString("") { it.asText() }
  else -> node.asText()
}

/** A cell's "attachments": each name maps a mime type to the file's base64 data. */
class JupyterCellAttachments(private val cellJson: ObjectNode) {
  fun putAttachment(name: String, mimeType: MimeType, base64Data: String) {
    // putObject replaces any earlier attachment of that name, dropping its other mime types.
    cellJson.withObjectProperty("attachments").putObject(name).put(mimeType.mimeType, base64Data)
  }

  /**
   * path never yields null, so a missing attachments object or name gives null here instead of
   * throwing.
   */
  fun getAttachment(name: String, mimeType: MimeType): String? = cellJson.path("attachments").path(name).get(mimeType.mimeType)?.asText()
}
