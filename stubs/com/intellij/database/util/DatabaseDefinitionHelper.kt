// Stand-in for the Database plug-in's DDL generator: a table's definition as its data source states it.
package com.intellij.database.util

import com.intellij.database.psi.DbTable

object DatabaseDefinitionHelper {
  @JvmStatic
  fun generateDefinition(table: DbTable, out: StringBuilder): StringBuilder = out.append(table.text.trim()).append("\n\n")
}
