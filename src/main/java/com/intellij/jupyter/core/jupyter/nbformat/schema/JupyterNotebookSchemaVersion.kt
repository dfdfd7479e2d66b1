/*
 * Turns a notebook file's text into a notebook model. Blank text becomes a fresh v4 JSON skeleton,
 * and any other text is parsed as JSON. The major nbformat version is then checked against the
 * only supported one, and the model goes through the converter before it is returned.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookException
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterNotebookSchema

enum class JupyterNotebookSchemaVersion(val major: Int) {
  V4(4);

  companion object {
    /** Reads a notebook file's text into the model of its nbformat version; an empty file is a new notebook. */
    fun loadNotebook(text: CharSequence): JupyterNotebook {
      val json = if (text.isBlank()) V4JupyterNotebookSchema.createEmpty()
      else jackson.readTree(text.toString()) as? ObjectNode ?: throw JupyterNotebookException("A notebook is a JSON object")
      // A missing "nbformat" field counts as 4, so a JSON object without it loads as v4.
      val major = json.path("nbformat").asInt(4)
      if (major != V4.major) throw JupyterNotebookException("Unsupported nbformat version $major")
      return JupyterNotebookBase(json, V4JupyterNotebookSchema).also { JupyterNotebookConverter.convertAfterLoading(it) }
    }
  }
}
