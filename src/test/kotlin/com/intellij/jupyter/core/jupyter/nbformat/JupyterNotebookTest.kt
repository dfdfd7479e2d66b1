/*
 * Exercises JupyterNotebook loading and saving, and the output list a code cell builds from kernel
 * messages. One test loads a saved notebook and writes it back, then compares the two texts
 * exactly. The others build iopub messages as JSON strings, parse them with JupyterMessageBase
 * against the protocol schema, and feed them to a cell's outputs.update. They then check the
 * resulting outputs, the cell's JSON and the saved file.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterProtocolSchemaFactory
import com.intellij.jupyter.core.jupyter.connections.execution.message.StringWebSocketMessage
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.StringWriter

class JupyterNotebookTest {
  /**
   * The text is kept in the writer's layout: one-space indent, keys in alphabetical order, and
   * lists for source and text. The whitespace-only line before the closing quotes survives
   * trimIndent as a trailing newline.
   */
  private val saved = """
    {
     "cells": [
      {
       "cell_type": "markdown",
       "id": "a1",
       "metadata": {},
       "source": [
        "# Title"
       ]
      },
      {
       "cell_type": "code",
       "execution_count": 1,
       "id": "b2",
       "metadata": {},
       "outputs": [
        {
         "name": "stdout",
         "output_type": "stream",
         "text": [
          "hi\n"
         ]
        }
       ],
       "source": [
        "print('hi')"
       ]
      }
     ],
     "metadata": {
      "kernelspec": {
       "display_name": "Python 3",
       "language": "python",
       "name": "python3"
      }
     },
     "nbformat": 4,
     "nbformat_minor": 5
    }
    
  """.trimIndent()

  /**
   * Writes the notebook with "\n" as the line separator and returns the text, so comparisons do
   * not depend on the platform separator.
   */
  private fun save(notebook: JupyterNotebook) = StringWriter().also { notebook.writeJson(it, "\n") }.toString()

  @Test
  fun `open and save keep the file unchanged`() {
    val notebook = JupyterNotebookSchemaVersion.loadNotebook(saved)
    // computeCells must keep file order: the markdown cell first, then the code cell.
    assertEquals(listOf(JupyterCellType.MARKDOWN, JupyterCellType.CODE), notebook.computeCells().map { it.cellType })
    // The one-element source list comes back as a single string.
    assertEquals("print('hi')", notebook.getCell(1).source)
    assertEquals("python3", notebook.kernelSpec?.name)
    // Plain string equality, so any change in key order, indentation, list layout or the final
    // newline fails the round trip.
    assertEquals(saved, save(notebook))
  }

  /**
   * Every message gets the same header id "m" and parent id "p" on the iopub channel; only the
   * message type and content vary between calls.
   */
  private fun message(type: String, content: String) = JupyterMessageBase.parse(StringWebSocketMessage(
    """{"header": {"msg_id": "m", "msg_type": "$type"}, "parent_header": {"msg_id": "p"}, "metadata": {}, "content": $content, "channel": "iopub"}"""),
    JupyterProtocolSchemaFactory.createSchema())

  @Test
  fun `stream chunks merge into the last output of the same stream`() {
    // An empty string loads as an empty notebook; outputs!! relies on the added cell having an
    // output list.
    val cell = JupyterNotebookSchemaVersion.loadNotebook("").addCell { source = "x" }
    val outputs = cell.outputs!!
    // Trace: "a" then "b\nc\n" go into the same stdout output, giving "ab\nc\n". That is stored
    // split after each newline as ["ab\n", "c\n"].
    outputs.update(message("stream", """{"name": "stdout", "text": "a"}"""))
    outputs.update(message("stream", """{"name": "stdout", "text": "b\nc\n"}"""))
    // A different stream name starts a new output.
    outputs.update(message("stream", """{"name": "stderr", "text": "e\n"}"""))
    // stdout again after stderr starts a third output, because only the last output is merged
    // into.
    outputs.update(message("stream", """{"name": "stdout", "text": "d\n"}"""))
    assertEquals(listOf(listOf("ab\n", "c\n"), listOf("e\n"), listOf("d\n")), cell.outputs!!.outputs.map { (it as JupyterStreamOutput).text })
  }

  @Test
  fun `display update replaces the last display output and results append`() {
    val cell = JupyterNotebookSchemaVersion.loadNotebook("").addCell { source = "x" }
    val outputs = cell.outputs!!
    outputs.update(message("display_data", """{"data": {"text/plain": "one"}, "metadata": {}}"""))
    outputs.update(message("execute_result", """{"execution_count": 3, "data": {"text/plain": "r"}, "metadata": {}}"""))
    // The update targets the display_data output even though an execute_result came after it,
    // replacing "one" with "two" in place.
    outputs.update(message("update_display_data", """{"data": {"text/plain": "two"}, "metadata": {}}"""))
    outputs.update(message("error", """{"ename": "E", "evalue": "v", "traceback": ["t"]}"""))
    // A status message adds no output, so three outputs remain.
    outputs.update(message("status", """{"execution_state": "idle"}"""))
    assertEquals(listOf("display_data:two", "execute_result:r", "error:E"), cell.outputs!!.outputs.map {
      // text/plain is stored as a list, hence get(0). Error outputs have no data, so get(0) on the
      // missing node gives null and the label falls back to ename.
      it.outputType.jsonName + ":" + (it.json.path("data").path("text/plain").get(0)?.asText() ?: it.json.path("ename").asText())
    })
    // The cell's own JSON reflects the update too, with the plain-string text stored as the list
    // ["two"].
    assertEquals(jackson.readTree("""["two"]"""), cell.json.path("outputs").get(0).path("data").path("text/plain"))
  }

  @Test
  fun `a JSON output is kept as JSON through a save`() {
    val notebook = JupyterNotebookSchemaVersion.loadNotebook(saved)
    val outputs = notebook.getCell(1).outputs!!
    outputs.update(message("display_data", """{"data": {"application/json": {"a": 1}, "text/plain": "<JSON>"}, "metadata": {}}"""))
    outputs.update(message("execute_result", """{"execution_count": 2, "data": {"application/json": [1, {"b": null}]}, "metadata": {}}"""))
    // Saved outputs are the original stream output, then the display_data, then the
    // execute_result.
    val data = jackson.readTree(save(notebook)).path("cells").get(1).path("outputs").map { it.path("data") }
    // drop(1) skips the stream output. Both JSON payloads must come back as the same object and
    // array, with the null inside kept.
    assertEquals(listOf(jackson.readTree("""{"a": 1}"""), jackson.readTree("""[1, {"b": null}]""")), data.drop(1).map { it.path("application/json") })
    // data[1] is the display_data output; its plain-text alternative is saved beside the JSON as a
    // list.
    assertEquals(jackson.readTree("""["<JSON>"]"""), data[1].path("text/plain"))
  }
}
