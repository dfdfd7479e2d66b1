package com.intellij.scientific.tables.api

/**
 * A table output to show: the variable that holds the table (null when only its text is known), the
 * name of its editor tab, its text and its kind.
 */
data class DSTableOutputData(val varName: String?, val editorTabName: String, val data: DSTableText, val dataType: DSTableDataType)
