package com.intellij.jupyter.core.jupyter.data.input

import java.nio.file.Path

/** A table data file and the name of the dataframe it is loaded into (a default name when null). */
data class JupyterDataInputPathWithVariableName(val path: Path, val variableName: String?)
