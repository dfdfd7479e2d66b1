// Stand-in for the notebook UI layer's output kinds, as its statistics name them.
package com.intellij.notebooks.visualization.outputs.statistic

enum class NotebookOutputKeyType { TEXT, HTML, IMAGE, TABLE, MARKDOWN, JSON, WIDGET, OTHER,
  PANDAS_DATA_FRAME, PANDAS_SERIES, NUMPY_ARRAY, NUMPY_RECARRAY, EAGER_TENSOR, RESOURCE_VARIABLE, SPARSE_TENSOR, TORCH_TENSOR,
  POLARS_DATA_FRAME, POLARS_SERIES, PYSPARK_TABLE, HF_DATASET, GENERIC_TABLE, EXTERNAL_TABLE, KOTLIN_DATAFRAME }
