package com.intellij.scientific.tables

/** Rows of a table as read from its data, with the column names. */
class DSTableRawData(val id: DataId, val columnNames: List<String>, val rows: List<List<Any?>>)
