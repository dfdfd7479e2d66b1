// Stand-in for the Python plug-in's console filter that finds the file references of a Python traceback.
package com.jetbrains.python.run

import com.intellij.execution.filters.Filter
import com.intellij.openapi.project.Project

class PythonTracebackFilter(private val project: Project) : Filter {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val match = TRACEBACK_LINE.find(line) ?: return null
    val lineStart = entireLength - line.length
    // Marks the path whether or not the file exists and links nothing, unlike the plug-in's
    // filter, which links a file it finds.
    return Filter.Result(lineStart + match.groups[1]!!.range.first, lineStart + match.groups[1]!!.range.last + 1)
  }

  companion object {
    private val TRACEBACK_LINE = Regex("""File "([^"]+)", line \d+""")
  }
}
