package com.intellij.scientific.tables.editor

/** The tab name of a table whose cell has no execution count. */
const val DEFAULT_EDITOR_TAB_NAME: String = "Table"
