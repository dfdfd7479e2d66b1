/*
 * Models a code cell's outputs as live wrappers over nbformat output objects, with one class for
 * each output_type. An output can be built from a kernel message through fromMessage. It can also
 * copy itself into another outputs list through that list's matching create method, which returns
 * the creation event. Display data and execute results share DisplayDataContainer's mime-bundle
 * handling, where text values are stored as nbformat lists of lines.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema

/** The outputs of one code cell. */
interface JupyterOutputs {
  val json: ArrayNode
  val outputs: List<JupyterOutput>
  fun update(message: JupyterMessage): List<NotebookEvent>
  fun copyTo(outputs: JupyterOutputs): List<NotebookEvent.OutputCreated>
  fun clear(): List<NotebookEvent>
  fun createErrorOutput(ename: String, evalue: String, traceback: List<String>): NotebookEvent.OutputCreated
  fun createStreamOutput(name: String, text: List<String>): NotebookEvent.OutputCreated
  fun createDisplayDataOutput(indexOfDisplay: Int?, init: (JupyterDisplayDataOutput) -> Unit): NotebookEvent.OutputCreated
  fun createExecuteResultOutput(executionCount: Int, init: (JupyterExecuteResultOutput) -> Unit): NotebookEvent.OutputCreated
  fun replaceOutputs(outputs: List<JupyterOutput>): List<NotebookEvent>
  fun copy(): JupyterOutputs
}

/**
 * jsonName is the output_type string written in the JSON.
 */
enum class JupyterOutputType(val jsonName: String) {
  STREAM("stream"), EXECUTE_RESULT("execute_result"), DISPLAY_DATA("display_data"), ERROR("error");

  companion object {
    /**
     * The match is exact and case-sensitive. A null or unknown name throws instead of falling back
     * to a default.
     */
    fun fromJsonName(name: String?): JupyterOutputType =
      entries.firstOrNull { it.jsonName == name } ?: throw JupyterNotebookException("Unknown output type: $name")
  }
}

/** Creates and reads outputs of one nbformat version inside an outputs array. */
interface JupyterOutputSchema {
  fun getOutputType(json: ObjectNode): JupyterOutputType
  fun createStreamOutput(root: ArrayNode, name: String, text: List<String>): JupyterStreamOutput
  fun createErrorOutput(root: ArrayNode, ename: String, evalue: String, traceback: List<String>): JupyterErrorOutput
  fun createDisplayDataOutput(root: ArrayNode, index: Int?): JupyterDisplayDataOutput
  fun createExecuteResultOutput(root: ArrayNode, executionCount: Int): JupyterExecuteResultOutput
}

/**
 * Getters read json on every call, so they reflect any later edit of the object.
 */
sealed class JupyterOutput(val json: ObjectNode, protected val schema: JupyterOutputSchema) {
  val outputType: JupyterOutputType get() = schema.getOutputType(json)

  /** Adds a copy of this output to [outputs], at [index] where the kind allows a place. */
  abstract fun copyTo(outputs: JupyterOutputs, index: Int?): NotebookEvent.OutputCreated
}

class JupyterStreamOutput(json: ObjectNode, schema: JupyterOutputSchema) : JupyterOutput(json, schema) {
  /**
   * path gives "" for a missing name rather than null.
   */
  val name: String get() = json.path("name").asText()
  /**
   * A single string becomes a one-entry list without being split by line. For example, "a\nb"
   * gives ["a\nb"]. A missing text gives an empty list.
   */
  val text: List<String> get() = json.get("text")?.let { node -> if (node.isArray) node.map { it.asText() } else listOf(node.asText()) } ?: emptyList()

  /** Merges a chunk of the stream into the text, keeping nbformat's one-line-per-entry form. */
  fun appendString(chunk: String) {
    // The text is joined, extended and split again. For example, ["a\n", "b"] plus "c\nd" becomes
    // "a\nbc\nd", then ["a\n", "bc\n", "d"]. A chunk that finishes a partial last line merges into
    // that line.
    json.set<JsonNode>("text", toMultilineJson(text.joinToString("") + chunk))
  }

  /**
   * index is ignored, because creating a stream output takes no position.
   */
  override fun copyTo(outputs: JupyterOutputs, index: Int?): NotebookEvent.OutputCreated = outputs.createStreamOutput(name, text)

  companion object {
    fun fromMessage(message: JupyterMessage): JupyterStreamOutput {
      val content = message.messageContent
      // A missing text becomes "", which toMultilineJson turns into an empty list.
      val json = jackson.createObjectNode().put("output_type", "stream").put("name", content.path("name").asText())
      json.set<JsonNode>("text", toMultilineJson(content.path("text").asText()))
      return JupyterStreamOutput(json, V4JupyterOutputSchema)
    }
  }
}

class JupyterErrorOutput(json: ObjectNode, schema: JupyterOutputSchema) : JupyterOutput(json, schema) {
  val ename: String get() = json.path("ename").asText()
  val evalue: String get() = json.path("evalue").asText()
  /**
   * A missing traceback is a missing node, and mapping over it gives an empty list.
   */
  val traceback: List<String> get() = json.path("traceback").map { it.asText() }

  override fun copyTo(outputs: JupyterOutputs, index: Int?): NotebookEvent.OutputCreated =
    outputs.createErrorOutput(ename, evalue, traceback)

  companion object {
    fun fromMessage(message: JupyterMessage): JupyterErrorOutput {
      val content = message.messageContent
      val json = jackson.createObjectNode().put("output_type", "error")
        .put("ename", content.path("ename").asText()).put("evalue", content.path("evalue").asText())
      // The deep copy keeps the output from sharing nodes with the message.
      json.set<JsonNode>("traceback", content.get("traceback")?.deepCopy() ?: jackson.createArrayNode())
      return JupyterErrorOutput(json, V4JupyterOutputSchema)
    }
  }
}

/** An output with a mime bundle ("data") and its metadata. */
sealed class DisplayDataContainer(json: ObjectNode, schema: JupyterOutputSchema) : JupyterOutput(json, schema) {
  /**
   * withObjectProperty creates "data" when it is absent, so merely reading can add an empty object
   * to the JSON.
   */
  val dataJson: ObjectNode get() = json.withObjectProperty("data")
  val metadataJson: ObjectNode get() = json.withObjectProperty("metadata")
  /** The mime bundle of the output; the output holds it. */
  val data: DisplayDataContainer get() = this
  val metadata: JupyterMetadata get() = JupyterMetadata(metadataJson)
  /** The mime types of the bundle. */
  val items: Sequence<String> get() = dataJson.fieldNames().asSequence()

  fun has(mimeType: String): Boolean = dataJson.has(mimeType)
  fun getAsJsonNode(mimeType: String): JsonNode? = dataJson.get(mimeType)
  /** The text of [mimeType]: a multiline string joined, other JSON as its text. */
  fun getAsString(mimeType: String): String? = dataJson.get(mimeType)?.let { fromMultilineJson(it) ?: it.toString() }
  /**
   * A string becomes a one-entry list without being split by line.
   */
  fun getAsMultiline(mimeType: String): List<String>? = dataJson.get(mimeType)?.let { node -> if (node.isArray) node.map { it.asText() } else listOf(node.asText()) }

  internal fun copyBundleTo(target: DisplayDataContainer) {
    // Deep copies replace the target's data and metadata, so later edits to one output don't reach
    // the other.
    target.json.set<JsonNode>("data", dataJson.deepCopy())
    target.json.set<JsonNode>("metadata", metadataJson.deepCopy())
  }

  companion object {
    /** Text of a mime bundle is a multiline string in nbformat; JSON values stay as they are. */
    internal fun bundleFromMessage(json: ObjectNode, message: JupyterMessage): ObjectNode {
      // putObject replaces any data already in json.
      val data = json.putObject("data")
      message.messageContent.get("data")?.fields()?.forEach { (mime, value) ->
        data.set<JsonNode>(mime, if (value.isTextual && !mime.endsWith("json")) toMultilineJson(value.asText()) else value.deepCopy<JsonNode>())
      }
      // Missing message metadata becomes an empty object.
      json.set<JsonNode>("metadata", message.messageContent.get("metadata")?.deepCopy() ?: jackson.createObjectNode())
      return json
    }
  }
}

/** Display data; an execute result is display data with the execution count of its run. */
open class JupyterDisplayDataOutput(json: ObjectNode, schema: JupyterOutputSchema) : DisplayDataContainer(json, schema) {
  /**
   * Passes index through, so the copy keeps its place where the target allows one.
   */
  override fun copyTo(outputs: JupyterOutputs, index: Int?): NotebookEvent.OutputCreated =
    outputs.createDisplayDataOutput(index) { copyBundleTo(it) }

  companion object {
    fun fromMessage(message: JupyterMessage): JupyterDisplayDataOutput =
      JupyterDisplayDataOutput(bundleFromMessage(jackson.createObjectNode().put("output_type", "display_data"), message), V4JupyterOutputSchema)
  }
}

class JupyterExecuteResultOutput(json: ObjectNode, schema: JupyterOutputSchema) : JupyterDisplayDataOutput(json, schema) {
  /**
   * Null when the count is missing or not a number, such as JSON null.
   */
  val executionCount: Int? get() = json.get("execution_count")?.takeIf { it.isNumber }?.asInt()

  override fun copyTo(outputs: JupyterOutputs, index: Int?): NotebookEvent.OutputCreated =
    outputs.createExecuteResultOutput(executionCount ?: 0) { copyBundleTo(it) }

  companion object {
    fun fromMessage(message: JupyterMessage): JupyterExecuteResultOutput {
      val json = jackson.createObjectNode().put("output_type", "execute_result")
      // asInt gives 0 when the message has no execution_count.
      json.put("execution_count", message.messageContent.path("execution_count").asInt())
      return JupyterExecuteResultOutput(bundleFromMessage(json, message), V4JupyterOutputSchema)
    }
  }
}
