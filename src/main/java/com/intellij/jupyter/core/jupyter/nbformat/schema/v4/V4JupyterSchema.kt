/*
 * Maps the nbformat 4 JSON layout onto the notebook, cell and output schema interfaces. Each
 * method reads or writes fields of a Jackson ObjectNode in place, so every model built on the same
 * node sees the same tree. The notebook schema hands out the cell schema. The cell schema fills
 * new cells with the fields their type needs, and the output schema adds new outputs to a cell's
 * outputs array.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v4

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.*
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/** nbformat 4: https://nbformat.readthedocs.io (cells, metadata.kernelspec, outputs). */
object V4JupyterNotebookSchema : JupyterNotebookSchema {
  override val version: JupyterNotebookSchemaVersion get() = JupyterNotebookSchemaVersion.V4

  /**
   * withObjectProperty creates an empty "metadata" object when there is none, so reading metadata
   * can change the tree.
   */
  override fun getMetadata(json: ObjectNode): JupyterMetadata = JupyterMetadata(json.withObjectProperty("metadata"))

  override fun getJupyterKernelSpec(json: ObjectNode): JupyterKernelSpec? {
    // path never returns null, so a missing "metadata" gives a missing node whose get returns
    // null. A kernelspec that is not an object also yields null.
    val spec = json.path("metadata").get("kernelspec") as? ObjectNode ?: return null
    // A kernelspec without "name" counts as none; the display name and language stay optional.
    val name = spec.get("name")?.asText() ?: return null
    return JupyterKernelSpec(name, spec.get("display_name")?.asText(), spec.get("language")?.asText())
  }

  override fun setJupyterKernelSpec(json: ObjectNode, spec: JupyterKernelSpec?) {
    val metadata = json.withObjectProperty("metadata")
    if (spec == null) {
      metadata.remove("kernelspec")
      return
    }
    // putObject replaces any existing kernelspec, so fields that the spec does not carry are
    // dropped.
    metadata.putObject("kernelspec").apply {
      put("name", spec.name)
      spec.displayName?.let { put("display_name", it) }
      spec.language?.let { put("language", it) }
    }
  }

  override fun getCells(json: ObjectNode): JsonNode? = json.get("cells")

  override fun getCellSchema(): JupyterCellSchema = V4JupyterCellSchema

  fun createEmpty(): ObjectNode = jackson.createObjectNode().apply {
    putArray("cells")
    putObject("metadata")
    put("nbformat", 4)
    put("nbformat_minor", 5)
  }
}

object V4JupyterCellSchema : JupyterCellSchema {
  override fun getCellId(json: ObjectNode): String? = json.get("id")?.asText()

  /**
   * Any unknown or missing "cell_type" maps to UNDEFINED instead of failing.
   */
  override fun getCellType(json: ObjectNode): JupyterCellType = when (json.path("cell_type").asText()) {
    "code" -> JupyterCellType.CODE
    "markdown" -> JupyterCellType.MARKDOWN
    "raw" -> JupyterCellType.RAW
    // A data-input cell is a code cell in the file; in memory it keeps its own type until it is saved (see the data-input converter).
    "data_input" -> JupyterCellType.DATA_INPUT
    else -> JupyterCellType.UNDEFINED
  }

  override fun getSource(json: ObjectNode): String? = fromMultilineJson(json.get("source"))

  override fun setSource(json: ObjectNode, source: String?) {
    // A null source is written as an empty source.
    json.set<JsonNode>("source", toMultilineJson(source ?: ""))
  }

  override fun fill(json: ObjectNode, type: JupyterCellType, source: String, executionCount: Int?) {
    json.put("cell_type", when (type) {
      JupyterCellType.MARKDOWN -> "markdown"
      JupyterCellType.RAW -> "raw"
      JupyterCellType.DATA_INPUT -> "data_input"
      else -> "code"
    })
    // Code, data-input and undefined cells carry execution_count and outputs; markdown and raw
    // cells get neither.
    if (type != JupyterCellType.MARKDOWN && type != JupyterCellType.RAW) {
      if (executionCount == null) json.putNull("execution_count") else json.put("execution_count", executionCount)
    }
    // Every filled cell gets a fresh id, replacing any id already in the node.
    json.put("id", JupyterCellBase.newCellId())
    json.putObject("metadata")
    if (type != JupyterCellType.MARKDOWN && type != JupyterCellType.RAW) json.putArray("outputs")
    setSource(json, source)
  }
}

object V4JupyterOutputSchema : JupyterOutputSchema {
  override fun getOutputType(json: ObjectNode): JupyterOutputType = JupyterOutputType.fromJsonName(json.get("output_type")?.asText())

  override fun createStreamOutput(root: ArrayNode, name: String, text: List<String>): JupyterStreamOutput {
    // Stream outputs are always appended at the end of root, with text stored as an array of the
    // given strings unchanged.
    val json = root.addObject().put("output_type", "stream").put("name", name)
    json.set<JsonNode>("text", jackson.createArrayNode().apply { text.forEach { add(it) } })
    return JupyterStreamOutput(json, this)
  }

  override fun createErrorOutput(root: ArrayNode, ename: String, evalue: String, traceback: List<String>): JupyterErrorOutput {
    val json = root.addObject().put("output_type", "error").put("ename", ename).put("evalue", evalue)
    json.set<JsonNode>("traceback", jackson.createArrayNode().apply { traceback.forEach { add(it) } })
    return JupyterErrorOutput(json, this)
  }

  override fun createDisplayDataOutput(root: ArrayNode, index: Int?): JupyterDisplayDataOutput {
    // An index from 0 up to root.size() inclusive inserts there, and root.size() itself means
    // append. A null or out-of-range index appends. With 2 outputs, index 2 appends and index 5
    // also appends.
    val json = if (index != null && index in 0..root.size()) root.insertObject(index) else root.addObject()
    json.put("output_type", "display_data").putObject("data")
    json.putObject("metadata")
    return JupyterDisplayDataOutput(json, this)
  }

  override fun createExecuteResultOutput(root: ArrayNode, executionCount: Int): JupyterExecuteResultOutput {
    val json = root.addObject().put("output_type", "execute_result")
    json.putObject("data")
    json.put("execution_count", executionCount)
    json.putObject("metadata")
    return JupyterExecuteResultOutput(json, this)
  }
}

/** The outputs as a v4 outputs array, each output a copy. */
fun JupyterOutputs.toV4Json(): ArrayNode = jackson.createArrayNode().apply { outputs.forEach { add(it.json.deepCopy()) } }
