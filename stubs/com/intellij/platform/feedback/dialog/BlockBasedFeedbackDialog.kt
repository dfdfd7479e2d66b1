// Stand-in for the IDE's feedback platform: a survey dialog built of blocks with the system data sent along; nothing is sent here.
package com.intellij.platform.feedback.dialog

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

/** System data that goes with a feedback report. */
interface SystemDataJsonSerializable

/** What every feedback report tells of the IDE and the machine. */
class CommonFeedbackSystemData(val osVersion: String, val runtimeVersion: String) {
  companion object {
    @JvmStatic
    fun getCurrentData(): CommonFeedbackSystemData = CommonFeedbackSystemData(System.getProperty("os.name") + " " + System.getProperty("os.version"), Runtime.version().toString())
  }
}

abstract class BlockBasedFeedbackDialog<T : SystemDataJsonSerializable>(protected val myProject: Project?, protected val forTest: Boolean) :
  DialogWrapper(myProject, false) {
  protected abstract val myFeedbackReportId: String
  protected open val myFeedbackJsonVersion: Int = 1
  protected abstract val myTitle: String
  protected abstract val myBlocks: List<FeedbackBlock>
  protected abstract val mySystemInfoData: T
  protected abstract val myShowFeedbackSystemInfoDialog: () -> Unit

  override fun init() {
    title = myTitle
  }

  /** The dialog's blocks, one after the other. */
  override fun createCenterPanel(): JComponent = panel { myBlocks.forEach { it.addToPanel(this) } }
}

/** Shows the system data of a report: the common rows, then [addSpecificRows]. */
fun showFeedbackSystemInfoDialog(project: Project?, systemInfo: CommonFeedbackSystemData, addSpecificRows: Panel.() -> Unit = {}) {
  DialogBuilder(project).title("System information").centerPanel(panel {
    row("OS:") { label(systemInfo.osVersion) }
    row("Runtime:") { label(systemInfo.runtimeVersion) }
    addSpecificRows()
  }).show()
}
