// Stand-in for the Database plug-in's grid request places and data access kinds.
package com.intellij.database.run.ui

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridRequestSource

enum class DataAccessType { DATABASE_DATA, DATA_WITH_MUTATIONS }

class DataGridRequestPlace(val grid: DataGrid) : GridRequestSource.RequestPlace
