package com.intellij.scientific.tables

/** A column of a table with hierarchical (multi-index) column names: its name and its sub-columns. */
data class ColumnTreeNode(val name: String, val children: List<ColumnTreeNode> = emptyList())
