/*
 * Shows a notebook cell's execution state as a small label with an icon and tooltip, refreshed
 * each time the cell's executionStatus property changes. While the status is RUNNING, a coroutine
 * re-runs updateExecutionStatus so the elapsed-time text keeps moving. Any other status cancels
 * that coroutine. The coroutine scope is registered with this Disposable, and so is the status
 * listener, so disposing the controller stops both.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below.execution

import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.SpinningProgressIcon
import com.intellij.ui.components.JBBox
import com.intellij.util.asDisposable
import com.intellij.util.ui.UIUtil
import javax.swing.BoxLayout
import javax.swing.JLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NotebookCellExecutionPanelController(
    val editorCell: EditorCell,
) : Disposable.Default {
    /**
     * Registering the child scope with this controller cancels the polling job on dispose, even if
     * the status never leaves RUNNING.
     */
    private val scope: CoroutineScope = JupyterCoroutine.Utils.scope.childScope("Jupyter.BelowCellInlayController").also {
        Disposer.register(this, it.asDisposable())
    }

    val component = JBBox(BoxLayout.X_AXIS)

    private val executionLabel = JLabel().apply {
        font = EditorUtil.getEditorFont().deriveFont(EditorUtil.getEditorFont().size2D * 0.9f)
        foreground = UIUtil.getLabelInfoForeground()
    }

    private var elapsedTimeJob: Job? = null

    init {
        executionLabel.accessibleContext.accessibleName = "ExecutionLabel"
        component.add(executionLabel)

        editorCell.executionStatus.afterChange(this) {
            updateExecutionStatus()
        }

        // The listener only reacts to later changes, so this direct call fills the label with the
        // status the cell already has.
        updateExecutionStatus()
    }

    fun updateExecutionStatus() {
        val executionStatus = editorCell.executionStatus.get()

        if (executionStatus.status == ProgressStatus.RUNNING)
            startElapsedTimeUpdateIfNotStarted()
        else
            stopElapsedTimeUpdate()

        // Keeping an existing spinning icon means the label's icon object is not swapped for a new
        // one on every 100 ms refresh.
        ExecutionStatusTextProvider.calculateIcon(executionStatus).let { newIcon ->
            if (newIcon is SpinningProgressIcon && executionLabel.icon is SpinningProgressIcon) {
                // keep the spinning icon that is already shown
            }
            else {
                executionLabel.icon = newIcon
            }
        }

        // Blank label or tooltip text becomes null, which leaves the label without text or
        // tooltip.
        executionLabel.text = ExecutionStatusTextProvider.calculateLabel(executionStatus, isUnderDebugger())?.takeIf { it.isNotBlank() }
        executionLabel.toolTipText = ExecutionStatusTextProvider.calculateTooltip(executionStatus)?.takeIf { it.isNotBlank() }
    }

    private fun stopElapsedTimeUpdate() {
        elapsedTimeJob?.cancel()
        elapsedTimeJob = null
    }

    private fun startElapsedTimeUpdateIfNotStarted() {
        // The polling loop calls updateExecutionStatus, which lands here again while RUNNING; this
        // check keeps it to one job.
        if (elapsedTimeJob?.isActive == true) {
            // already started
            return
        }
        elapsedTimeJob = scope.launch {
            while (true) {
                // The loop ends only through cancellation, which delay observes.
                updateExecutionStatus()
                delay(UPDATE_ELAPSED_TIME_DELAY)
            }
        }
    }

    private fun isUnderDebugger(): Boolean {
        val editor = editorCell.editor
        val project = editor.project
        // Without a project the label is built as if no debugger were attached.
        if (project == null) return false
        return JupyterDebugger.isUnderDebugger(project, editor.notebookFile)
    }

    companion object {
        /**
         * Milliseconds, as passed to delay.
         */
        private const val UPDATE_ELAPSED_TIME_DELAY = 100L
    }
}
