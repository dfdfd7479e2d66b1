// Stand-in for the Python plug-in's table commands: what a data view asks the Python process about a table variable.
package com.jetbrains.python.tables

enum class TableCommandType {
  /** The table as an image. */
  IMAGE,
}

/** Extra arguments of a table command. */
class TableCommandParameters
