/*
 * Copies the text of the focused output editor component into a new console editor and opens that
 * console as an editor tab named after the notebook file. The action does nothing when the
 * project, the editor component, the notebook or its file name is missing.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.contextComponent
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.fileEditor.impl.JComponentEditorProviderUtils
import com.intellij.openapi.project.DumbAwareAction

class JupyterOpenTextOutputInNewTabAction : DumbAwareAction() {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.contextComponent as? EditorComponentImpl ?: return

        val notebookFile = e.notebookFile ?: return
        val notebookFileName =  notebookFile.file?.name ?: return
        // A fresh console editor is created on each invocation, so every run opens its own tab
        // holding a snapshot of the text rather than a live view.
        val console = ConsoleViewUtil.setupConsoleEditor(project, true, false)

        console.document.setText(editor.text)

        val tabName = JupyterBundle.message("editor.tab.with.opened.output.name", notebookFileName)
        val component = console.component
        JComponentEditorProviderUtils.openEditor(project, tabName, component)
    }
}
