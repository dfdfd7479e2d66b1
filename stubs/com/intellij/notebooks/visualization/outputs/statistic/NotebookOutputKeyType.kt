// Stand-in for the notebook UI layer's output kinds, as its statistics name them.
package com.intellij.notebooks.visualization.outputs.statistic

enum class NotebookOutputKeyType { TEXT, HTML, IMAGE, TABLE, MARKDOWN, JSON, WIDGET, OTHER }
