/*
 * Keeps a cell's Jupyter outputs as a Jackson array and turns kernel messages into edits of that
 * array, returning NotebookEvents that describe each change. Each read of outputs wraps the
 * current ObjectNode elements afresh through the schema, so the wrappers are rebuilt on demand
 * rather than cached. The create methods pass the shared root array to the schema, then run the
 * caller's init callback on the new output before returning its event. Clearing and replacing
 * report removals by their old indices before any new outputs are created.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.toV4Json

class JupyterOutputsBase(private val root: ArrayNode = jackson.createArrayNode(), private val schema: JupyterOutputSchema) : JupyterOutputs {

  /**
   * Rebuilt by toV4Json on every access rather than stored.
   */
  override val json: ArrayNode
    get() = toV4Json()

  /**
   * Elements of root that are not JSON objects are skipped, so positions in this list line up with
   * root only while every element is an object.
   */
  override val outputs: List<JupyterOutput>
    get() = root.asSequence().filterIsInstance<ObjectNode>().map { fromOutput(it, schema) }.toList()

  override fun update(message: JupyterMessage): List<NotebookEvent> {
    val events = mutableListOf<NotebookEvent>()
    when (message.header.messageType) {
      JupyterMessageType.STREAM -> events += updateStreamOutput(message)
      JupyterMessageType.UPDATE_DISPLAY_DATA -> {
        // Messages that fromMessage cannot convert produce no events.
        val newOut = fromMessage(message) ?: return events
        // The last display_data output is replaced in place. For example, with outputs [stream,
        // display, display], index 2 is removed and the new output is copied to index 2, giving
        // OutputRemoved(2) followed by its creation event. With no display_data output, the update
        // is copied with no index.
        val index = outputs.indexOfLast { it.outputType == JupyterOutputType.DISPLAY_DATA }
        if (index >= 0) {
          val oldOut = outputs[index]
          root.remove(index)
          events += NotebookEvent.OutputRemoved(index, oldOut)
          events += newOut.copyTo(this, index)
        }
        else {
          events += newOut.copyTo(this, null)
        }
      }
      else -> {
        // Unmapped message types yield null here and leave the outputs unchanged.
        fromMessage(message)?.let { events += it.copyTo(this, null) }
      }
    }
    return events
  }


  override fun copyTo(outputs: JupyterOutputs): List<NotebookEvent.OutputCreated> {
    return this.outputs.map { it.copyTo(outputs, null) }
  }

  override fun clear(): List<NotebookEvent> {
    // The snapshot must be taken before removeAll, because outputs reads root live and would be
    // empty afterwards.
    val oldOutputs = outputs
    root.removeAll()
    return oldOutputs.mapIndexed { index, output -> NotebookEvent.OutputRemoved(index, output) }
  }

  override fun createErrorOutput(ename: String, evalue: String, traceback: List<String>): NotebookEvent.OutputCreated {
    return NotebookEvent.OutputCreated(schema.createErrorOutput(root, ename, evalue, traceback))
  }

  override fun createStreamOutput(name: String, text: List<String>): NotebookEvent.OutputCreated {
    return NotebookEvent.OutputCreated(schema.createStreamOutput(root, name, text))
  }

  override fun createDisplayDataOutput(indexOfDisplay: Int?,
                                       init: (JupyterDisplayDataOutput) -> Unit): NotebookEvent.OutputCreated {
    val output = schema.createDisplayDataOutput(root, indexOfDisplay)
    init(output)
    return NotebookEvent.OutputCreated(output)
  }

  override fun createExecuteResultOutput(executionCount: Int,
                                         init: (JupyterExecuteResultOutput) -> Unit): NotebookEvent.OutputCreated {
    val output = schema.createExecuteResultOutput(root, executionCount)
    init(output)
    return NotebookEvent.OutputCreated(output)
  }

  override fun replaceOutputs(outputs: List<JupyterOutput>): List<NotebookEvent> {
    val events = mutableListOf<NotebookEvent>()
    events += clear()
    events += outputs.map { it.copyTo(this, null) }
    return events
  }

  /**
   * The deep copy keeps edits made through the copy from reaching this root.
   */
  override fun copy(): JupyterOutputs = JupyterOutputsBase(this.root.deepCopy(), schema)

  private fun updateStreamOutput(message: JupyterMessage): NotebookEvent {
    val stream = message.messageContent["name"].asText()
    // On an empty list, idx is -1 but lastOut is null, so a fresh stream output is created
    // instead.
    val (idx, lastOut) = outputs.let { it.lastIndex to it.lastOrNull() }
    if (lastOut != null && lastOut.outputType == JupyterOutputType.STREAM && lastOut is JupyterStreamOutput && lastOut.name == stream) {
      // Text from the same stream name is appended to the existing output's JSON, and the event
      // reports that output's unchanged index.
      message.messageContent["text"].asText()?.let { lastOut.appendString(it) }
      return NotebookEvent.OutputUpdated(idx, lastOut)
    }
    return JupyterStreamOutput.fromMessage(message).copyTo(this, null)
  }


  companion object {
    fun fromMessage(message: JupyterMessage): JupyterOutput? {
      return when (message.header.messageType) {
        JupyterMessageType.STREAM -> JupyterStreamOutput.fromMessage(message)
        JupyterMessageType.EXECUTE_RESULT -> JupyterExecuteResultOutput.fromMessage(message)
        JupyterMessageType.DISPLAY_DATA -> JupyterDisplayDataOutput.fromMessage(message)
        JupyterMessageType.UPDATE_DISPLAY_DATA -> JupyterDisplayDataOutput.fromMessage(message)
        JupyterMessageType.ERROR -> JupyterErrorOutput.fromMessage(message)
        else -> null
      }
    }

    /**
     * The schema reads the type from the JSON, and the when covers all four output types without
     * an else branch.
     */
    internal fun fromOutput(json: ObjectNode, schema: JupyterOutputSchema): JupyterOutput {
      return when (schema.getOutputType(json)) {
        JupyterOutputType.STREAM -> JupyterStreamOutput(json, schema)
        JupyterOutputType.EXECUTE_RESULT -> JupyterExecuteResultOutput(json, schema)
        JupyterOutputType.DISPLAY_DATA -> JupyterDisplayDataOutput(json, schema)
        JupyterOutputType.ERROR -> JupyterErrorOutput(json, schema)
      }
    }
  }
}
