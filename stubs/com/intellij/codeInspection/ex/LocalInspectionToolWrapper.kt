// Stand-in for the IDE's wrapper that runs a local inspection tool under its id.
package com.intellij.codeInspection.ex

import com.intellij.codeInspection.LocalInspectionTool

class LocalInspectionToolWrapper(val tool: LocalInspectionTool) {
  val id: String get() = tool.id
  val shortName: String get() = tool.shortName
}
