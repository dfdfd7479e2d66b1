/*
 * Provides the editor for Jupyter notebook files, built either synchronously or in a coroutine
 * that loads the backed notebook file on a background dispatcher and then builds the editor on the
 * EDT. Both paths create a disposable that owns the loaded notebook file. That disposable is
 * registered under the finished editor, or disposed right away if building throws. The shared
 * build step asks a subclass for the concrete editor and shows a corrupted-file panel on any
 * error. It then runs customizer extensions, stores the editor and notebook file on the virtual
 * file, and switches view-only mode with a notification panel.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.idea.AppMode
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.helper.JUPYTER_EDITOR_KEY
import com.intellij.jupyter.core.jupyter.helper.NOTEBOOK_VIRTUAL_FILE_KEY
import com.intellij.jupyter.core.jupyter.helper.getOriginalVirtualFile
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.structure.JupyterStructureViewBuilder
import com.intellij.jupyter.core.premium.jupyterFeatureAvailabilityChecker
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.fileEditor.AsyncFileEditorProvider
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.StructureViewFileEditorProvider
import com.intellij.openapi.fileEditor.impl.JComponentFileEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.update.UiNotifyConnector

import java.awt.BorderLayout
import java.lang.ref.WeakReference

import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jdom.Element
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

abstract class JupyterFileEditorProvider : AsyncFileEditorProvider, StructureViewFileEditorProvider, DumbAware {
  /**
   * Shared by every editor this provider builds. While it is non-null no new panel is created, and
   * it is removed and cleared when a later editor is not view-only.
   */
  private var proNotificationPanel: EditorNotificationPanel? = null

  /**
   * Called from createEditorInternal; any exception thrown here is caught there and replaced by
   * the corrupted-file panel.
   */
  abstract fun createJupyterFileEditor(project: Project, file: BackedNotebookVirtualFile): JupyterFileEditor


  /**
   * Blocking path, with a warning logged on every call. The notebook file's disposable becomes a
   * child of the editor on success and is disposed immediately if building throws.
   */
  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    LOG.warn("Creating editor for file ${file.path} in blocking process")
    val disposable = Disposer.newDisposable()
    val notebookVirtualFile = BackedNotebookVirtualFile.getOrLoadForDisposable(file, disposable)
    try {
      return createEditorInternal(file, project, notebookVirtualFile).also {
        Disposer.register(it, disposable)
      }
    }
    catch (t: Throwable) {
      Disposer.dispose(disposable)
      throw t
    }
  }

  /**
   * Returns null when no PSI file exists or it is not a JupyterFile, so other file kinds get no
   * structure view.
   */
  override fun getStructureViewBuilder(project: Project, file: VirtualFile): StructureViewBuilder? {
    val jupyterPsiFile = PsiManager.getInstance(project).findFile(file) ?: return null
    if (jupyterPsiFile !is JupyterFile) {
      return null
    }

    return JupyterStructureViewBuilder(jupyterPsiFile)
  }

  final override suspend fun createFileEditor(project: Project, file: VirtualFile, document: Document?, editorCoroutineScope: CoroutineScope)
  : FileEditor {

    val disposable = Disposer.newDisposable()

    // A null document gives a null fileDoc, which never equals file, so the warning is logged in
    // that case too.
    val fileDoc = document?.let { FileDocumentManager.getInstance().getFile(it) }
    if (fileDoc != file) {
      LOG.warn("Files is not the save for editor and document!")
    }

    // Loading runs off the EDT with the same disposable, and its result is handed to the EDT step
    // below.
    val notebookVirtualFile = withContext(Dispatchers.Default,
                                          JupyterFileEditorProviderCreateFileEditorNotebookVirtualFileClosure(file, disposable))

    // Editor construction and the register-or-dispose rule run on the EDT, mirroring createEditor.
    return withContext(Dispatchers.EDT) {
      try {
        createEditorInternal(file, project, notebookVirtualFile).also {
          Disposer.register(it, disposable)
        }
      }
      catch (t: Throwable) {
        Disposer.dispose(disposable)
        throw t
      }
    }
  }

  /**
   * A null notebookSourceFile makes the non-null assertion throw inside the try, so it ends in the
   * corrupted-file panel rather than escaping.
   */
  private fun createEditorInternal(
    file: VirtualFile,
    project: Project,
    notebookSourceFile: BackedNotebookVirtualFile?,
  ): FileEditor {

    // Turns off sticky lines for the Jupyter language in the global editor settings each time an
    // editor is built.
    EditorSettingsExternalizable.getInstance().setStickyLinesShownFor(JupyterLanguage.id, false)

    JupyterFeatureCollectorManager.getInstance().startLoadNotebook(file)
    val editor = try {
      createJupyterFileEditor(project, notebookSourceFile!!)
    }
    catch (t: Throwable) {
      val panel = JPanel(BorderLayout())
      val label = JLabel(JupyterBundle.message("jupyter.corrupted.file.message"), SwingConstants.CENTER)
      panel.add(label, BorderLayout.CENTER)
      LOG.error("Jupyter editor for file ${file.path} is corrupted", t)
      return JComponentFileEditor(file, panel)
    }
    // Editors outside notebook viewer mode are also disposed together with the project's notebook
    // disposable.
    if (!JupyterConsoleUtil.isNotebookViewerMode(file)) {
      Disposer.register(NotebookDisposable.forProject(project), editor)
    }
    // Skipped on a remote dev host; otherwise the caret move is queued to run later on the EDT.
    if (!AppMode.isRemoteDevHost()) {
      moveCaret(editor)
    }
    JupyterEditorCustomizer.EP.extensionList.forEach {
      it.onEditorCreated(project, editor, notebookSourceFile)
    }
    // Runs once the document is committed. A null project or a non-Jupyter PSI file throws from
    // check, while a cell-count mismatch is only logged.
    editor.editor.project?.let {
      PsiDocumentManager.getInstance(it)?.performForCommittedDocument(editor.editor.document) {
        checkEditorAndPsi(editor.editor, notebookSourceFile.notebook)
      }
    }
    // Held weakly so the file's user data does not keep the editor alive; disposeEditor clears it.
    file.putUserData(JUPYTER_EDITOR_KEY, WeakReference(editor.editor))
    file.putUserData(NOTEBOOK_VIRTUAL_FILE_KEY, notebookSourceFile)
    initProFeatures(editor, project)
    return editor
  }

  /**
   * Example: the first view-only editor creates and stores a panel, and a second view-only editor
   * gets none while the field is set. An editable editor then calls removeTopComponent with itself
   * and the stored panel, and clears the field.
   */
  private fun initProFeatures(editor: JupyterFileEditor, project: Project) {
    val featureAvailabilityChecker = editor.editor.jupyterFeatureAvailabilityChecker
    val isViewOnly = featureAvailabilityChecker.isViewOnly
    if (isViewOnly) {
      if (proNotificationPanel == null) {
        val notificationPanel = featureAvailabilityChecker.createNotificationPanel(editor)
        if (notificationPanel != null) {
          updateNotificationPanel(project, editor, notificationPanel)
          proNotificationPanel = notificationPanel
        }
      }
    } else if (proNotificationPanel != null) {
      FileEditorManager.getInstance(project).removeTopComponent(editor, proNotificationPanel!!)
      proNotificationPanel = null
    }
    (editor.editor as EditorEx).isViewer = isViewOnly
  }

  /**
   * If the editor is already on screen the panel is added at once. Otherwise adding waits until
   * first display, and happens only if the editor is undisposed and the shared field is still set
   * then.
   */
  private fun updateNotificationPanel(project: Project, editor: JupyterFileEditor, notificationPanel: EditorNotificationPanel) {
    if (editor.editor.contentComponent.isShowing) {
      FileEditorManager.getInstance(project).addTopComponent(editor, notificationPanel)
    } else {
      UiNotifyConnector.doWhenFirstShown(editor.editor.contentComponent) {
        // Adds the field's current panel, not the parameter, so a panel cleared in between is not
        // added.
        if (!(editor.editor).isDisposed && proNotificationPanel != null) {
          FileEditorManager.getInstance(project).addTopComponent(editor, proNotificationPanel!!)
        }
      }
    }
  }

  /**
   * The interval list is read under a read action and compared against the notebook's cell count.
   */
  private fun checkEditorAndPsi(editor: Editor, notebook: JupyterNotebook) {
    val project = editor.project
    check(project != null) { "project must be not null" }
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
    check(psiFile is JupyterFile) {
      "psi file must be Jupyter File, but it isn't. The actual value is: $psiFile"
    }
    runReadAction { NotebookCellLines.get(editor).intervals }
      .let {
        if (notebook.cellsCount() != it.size) {
          LOG.error("size of intervals should be equal to the size of nb cells")
        }
      }
  }

  /**
   * Clears the stored editor reference on the file that getOriginalVirtualFile returns. Inlay
   * progress cleanup runs only for TextEditor instances, so the corrupted-file panel skips it.
   */
  override fun disposeEditor(editor: FileEditor) {
    super.disposeEditor(editor)
    editor.file?.let { getOriginalVirtualFile(it)?.putUserData(JUPYTER_EDITOR_KEY, null) }
    if (editor is TextEditor) onEditorDispose(editor.editor)
  }

  private fun onEditorDispose(editor: Editor) {
    editor.project?.let { project ->
      JupyterInlayProgressStatusManager.getInstance(project).disposeEditor(editor)
    }
  }

  /**
   * Returns immediately; the closure runs asynchronously on the EDT.
   */
  private fun moveCaret(textEditor: JupyterFileEditor) {
    launchEdt(JupyterFileEditorProviderMoveCaretClosure(textEditor))
  }

  /**
   * Compares by identity against the single Jupyter file type object.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean {
    return file.fileType === JupyterFileType
  }

  override fun getEditorTypeId(): String = "jupyter-editor"

  /**
   * The platform's default text editor is hidden, so only this editor is shown for the file.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR

  /**
   * Saved state is ignored; every call returns a fresh TextEditorState.
   */
  override fun readState(sourceElement: Element, project: Project, file: VirtualFile): FileEditorState = TextEditorState()

  companion object {
    private val LOG = Logger.getInstance(JupyterFileEditorProvider::class.java)
  }
}
