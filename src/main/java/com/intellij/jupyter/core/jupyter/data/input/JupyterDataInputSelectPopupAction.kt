/*
 * Shows a notebook cell's current data input (a chosen file, a table, or a placeholder) as a
 * toolbar button, and lets the user change it through a popup. update() picks the text by
 * precedence: file name first, then table info, else the placeholder, and stores which case
 * applied as a client property on the presentation. createCustomComponent pairs the button with a
 * small caption label, and a listener on that property keeps the caption's text and visibility in
 * step. actionPerformed builds the popup from the files and tables of every registered contributor
 * extension, or goes straight to attaching a new file when there are none.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import org.jetbrains.annotations.Nls
import java.awt.Font
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * The editor, fileName and tableInfo passed in here are shared with every popup entry created
 * below, so choosing an entry changes the state that update() reads.
 */
internal class JupyterDataInputSelectPopupAction(
  private val editor: Editor,
  private val fileName: JupyterDataInputFileName,
  private val tableInfo: JupyterDataInputTableInfo,
) : DumbAwareAction(), CustomComponentAction {
  /**
   * Makes the toolbar show the name as small text, not just an icon.
   */
  init {
    templatePresentation.also {
      it.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
      it.putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
    }
  }

  override fun update(e: AnActionEvent) {
    val presentationToUpdate = e.presentation
    val fileNameValue = fileName.get()
    if (fileNameValue != null) {
      // Escaping keeps characters such as '_' in a name visible as typed, so they are not taken as
      // mnemonic markers.
      presentationToUpdate.text = StringUtil.escapeMnemonics(fileNameValue)
      presentationToUpdate.putClientProperty(IS_FILE_OR_TABLE_SET, "FILE")
    }
    else if (tableInfo.hasData()) {
      presentationToUpdate.text = StringUtil.escapeMnemonics(tableInfo.getTableName() ?: "")
      presentationToUpdate.putClientProperty(IS_FILE_OR_TABLE_SET, "TABLE")
    }
    else {
      presentationToUpdate.text = JupyterBundle.message("jupyter.data.input.toolbar.dnd.text.no.file")
      presentationToUpdate.putClientProperty(IS_FILE_OR_TABLE_SET, "NOTHING")
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The component key exists only once createCustomComponent has run; without a component there
    // is nothing to anchor the popup, so the action does nothing.
    val it = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) ?: return
    val project = e.project ?: return
    val popupMenu = createPopup(e.dataContext, project)
    // A null popup means no contributor offered any file or table, so the attach-new-file flow
    // runs directly.
    if (popupMenu == null) {
      JupyterAttachNewFileAction.attachNewFile(project, editor, fileName)
    }
    else {
      popupMenu.showUnderneathOf(it)
    }
  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    // Uses zero insets and always paints a down arrow, which marks the button as opening a popup.
    val toolbarButton = object : ActionButtonWithText(
      this@JupyterDataInputSelectPopupAction,
      presentation,
      place,
      ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE,
    ) {
      override fun getInsets() = JBInsets.emptyInsets()
      override fun shallPaintDownArrow() = true
    }.apply {
      horizontalTextAlignment = SwingConstants.LEFT
      font = JBFont.small()
    }

    // The caption is chosen once here, and the listener below recomputes it when the state
    // changes.
    val fileText = if (fileName.get() != null) {
      JupyterBundle.message("jupyter.data.input.toolbar.file")
    }
    else {
      JupyterBundle.message("jupyter.data.input.toolbar.table")
    }
    val labelFont = toolbarButton.font
    val label = createLabel(fileText, labelFont)
    // When neither a file nor a table is set, the caption is hidden and only the placeholder
    // button shows.
    label.isVisible = fileName.get() != null || tableInfo.hasData()
    // Refresh the label whenever update() changes the file/table state
    presentation.addPropertyChangeListener { evt ->
      if (evt.propertyName == IS_FILE_OR_TABLE_SET.toString()) {
        val fileTextNestedNested = if (fileName.get() != null) {
          JupyterBundle.message("jupyter.data.input.toolbar.file")
        }
        else {
          JupyterBundle.message("jupyter.data.input.toolbar.table")
        }
        label.text = fileTextNestedNested
        label.isVisible = fileName.get() != null || tableInfo.hasData()
      }
    }

    // With default constraints the layout places the label and then the button side by side.
    val result = JPanel(GridBagLayout())
    result.add(label)
    result.add(toolbarButton)

    return result
  }

  private fun createLabel(@Nls text: String, font: Font): JLabel {
    val label = JLabel(text)
    label.font = font
    label.foreground = UIUtil.getLabelInfoForeground()
    label.border = JBUI.Borders.emptyLeft(2)
    return label
  }

  private fun createPopup(dataContext: DataContext, project: Project): JBPopup? {
    val group = DefaultActionGroup()
    // Files and tables are gathered from all contributor extensions, so the extension list is
    // walked twice.
    val jupyterDataInputFiles = JupyterDataInputValuesContributorExtensionPoint.EP_NAME.extensionList.flatMap { it.getFiles(project) }
    val tables = JupyterDataInputValuesContributorExtensionPoint.EP_NAME.extensionList.flatMap { it.getTables(project) }
    if (jupyterDataInputFiles.isEmpty() && tables.isEmpty())
      return null

    if (jupyterDataInputFiles.isNotEmpty()) {
      group.add(Separator.create(JupyterBundle.message("jupyter.data.input.toolbar.text.files")))
      for (file in jupyterDataInputFiles) {
        group.add(InputCellFileAction(file, editor, fileName))
      }
    }

    if (tables.isNotEmpty()) {
      // groupBy keeps connections in order of first appearance. For example, tables from
      // connections A, B, A give an A section with two tables, then a B section.
      val connectionNameToTables = tables.groupBy { it.connectionName }
      for ((connectionName, tablesFromConnection) in connectionNameToTables) {
        group.add(Separator.create(connectionName))
        for (table in tablesFromConnection) {
          group.add(InputCellTableAction(table, tableInfo))
        }
      }
    }

    // The attach-new-file entry always comes last, after a plain separator.
    group.add(Separator.getInstance())
    group.add(JupyterAttachNewFileAction(editor, fileName))

    // Preselect the entry matching the currently chosen file or table
    val preselectCondition = Condition<AnAction> { action ->
      (action is InputCellFileAction && action.relativePath.toString() == fileName.get()) || (action is InputCellTableAction && action.jupyterTableInfo == tableInfo)
    }
    // The popup has no title and uses speed search. A table entry is preselected only when it
    // holds this very tableInfo instance, because that class does not override equals.
    return JBPopupFactory.getInstance().createActionGroupPopup(null,
                                                               group,
                                                               dataContext,
                                                               JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                                                               true,
                                                               null,
                                                               -1,
                                                               preselectCondition,
                                                               null)
  }

  /**
   * update() reads the file name and cell metadata, and runs on the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  companion object {
    /**
     * Holds "FILE", "TABLE" or "NOTHING". The key's string form is the property name that the
     * label listener matches.
     */
    private val IS_FILE_OR_TABLE_SET = Key.create<String>("IS_FILE_OR_TABLE_SET")
  }
}
