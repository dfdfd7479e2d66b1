package com.intellij.scientific.tables.api

/** Table data computed after the table itself, such as statistics or visualizations. */
interface AdditionalTableDataDeferredToCompute
