/*
 * Jackson-mapped metadata for a data-input cell, stored under the import_data_from_file key with
 * snake_case JSON names. Null fields are omitted, properties are written alphabetically, and
 * unknown fields are ignored on read.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
data class JupyterDataInputCellMetadata(
  @JsonProperty("file_name")
  val fileName: String?,

  @JsonProperty("variable_name")
  val variableName: String?
) {
  companion object {
    const val key = "import_data_from_file"

    val default = JupyterDataInputCellMetadata(fileName = null, variableName = null)
  }

  fun hasFileMetadata(): Boolean {
    // An empty or whitespace-only name counts as no file.
    return fileName != null && !fileName.isBlank()
  }
}
