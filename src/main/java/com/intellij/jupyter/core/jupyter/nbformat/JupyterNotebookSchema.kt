package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.openapi.extensions.ExtensionPointName

/** Reads and writes the notebook-level fields of one nbformat version. */
interface JupyterNotebookSchema {
  val version: JupyterNotebookSchemaVersion
  fun getMetadata(json: ObjectNode): JupyterMetadata
  fun getJupyterKernelSpec(json: ObjectNode): JupyterKernelSpec?
  fun setJupyterKernelSpec(json: ObjectNode, spec: JupyterKernelSpec?)
  fun getCells(json: ObjectNode): JsonNode?
  fun getCellSchema(): JupyterCellSchema

  /** Brings the JSON into the form that is saved. */
  fun beforeSave(json: ObjectNode) {}
}

/** Converts a notebook after it is loaded and a copy of it before it is saved. */
interface JupyterNotebookConverter {
  /**
   * Runs on the live notebook, so its changes show in the editor.
   */
  fun convertAfterLoading(notebook: JupyterNotebook)
  /**
   * Runs on a copy, so saving leaves the open notebook unchanged.
   */
  fun convertBeforeSave(notebookCopy: JupyterNotebook)

  companion object {
    val EP_NAME: ExtensionPointName<JupyterNotebookConverter> = ExtensionPointName("com.intellij.jupyter.notebookConverter")

    // Extensions run in extension order; each sees the changes of those before it.
    fun convertAfterLoading(notebook: JupyterNotebook) = EP_NAME.extensionList.forEach { it.convertAfterLoading(notebook) }

    fun convertBeforeSave(notebookCopy: JupyterNotebook) = EP_NAME.extensionList.forEach { it.convertBeforeSave(notebookCopy) }
  }
}
