// Stand-in for the Database plug-in's grid column.
package com.intellij.database.datagrid

interface GridColumn {
  val name: String
  val columnNumber: Int
}
