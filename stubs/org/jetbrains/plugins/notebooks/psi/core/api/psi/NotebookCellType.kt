// Stand-in for the notebook PSI layer's cell type.
package org.jetbrains.plugins.notebooks.psi.core.api.psi

interface NotebookCellType {
  fun getOrdinal(): Int
}
