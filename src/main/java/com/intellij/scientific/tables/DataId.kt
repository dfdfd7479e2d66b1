package com.intellij.scientific.tables

/** Identifies a table registered with the table data manager. */
data class DataId(val id: Int)
