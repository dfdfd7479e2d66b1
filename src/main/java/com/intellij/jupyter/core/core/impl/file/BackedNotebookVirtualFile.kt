package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.jupyter.helper.originalVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.io.StringWriter
import java.util.concurrent.ConcurrentHashMap

/**
 * A notebook file with its loaded model. The model stays loaded while a disposable that asked for
 * it lives; every user of one file shares the same model.
 */
class BackedNotebookVirtualFile private constructor(val file: VirtualFile, val notebook: JupyterNotebook) {
  val originFile: VirtualFile get() = file.originalVirtualFile

  val notebookOrNull: JupyterNotebook? get() = notebook

  /**
   * The disposables that hold this model, guarded by locking on the set itself. When it becomes
   * empty, the model leaves the loaded map.
   */
  private val holders = mutableSetOf<Disposable>()

  /** The notebook's JSON as it is saved. */
  fun toJsonText(lineSeparator: String? = "\n"): String = StringWriter().also { notebook.writeJson(it, lineSeparator) }.toString()

  /** Writes the model into the file's document and saves it. */
  fun save() {
    val text = toJsonText()
    val documentManager = FileDocumentManager.getInstance()
    val document = documentManager.getDocument(file)
    // A file with no document gets the JSON written straight to its bytes. Kotlin's toByteArray
    // encodes them as UTF-8.
    if (document == null) {
      file.setBinaryContent(text.toByteArray())
      return
    }
    document.setText(text)
    documentManager.saveDocument(document)
  }

  override fun toString(): String = "BackedNotebookVirtualFile(${file.path})"

  companion object {
    /**
     * Keyed by the original file, so every view of one file maps to the same model.
     */
    private val loaded = ConcurrentHashMap<VirtualFile, BackedNotebookVirtualFile>()

    /** The loaded notebook of [file], loading it from the file's text if no one holds it. */
    fun getOrLoadForDisposable(file: VirtualFile, disposable: Disposable): BackedNotebookVirtualFile {
      val origin = file.originalVirtualFile
      // computeIfAbsent loads at most once per key even when callers race. An open document's text
      // is read before the disk, so unsaved edits are loaded.
      val backed = loaded.computeIfAbsent(origin) {
        val text = FileDocumentManager.getInstance().getDocument(origin)?.text ?: origin.readText()
        BackedNotebookVirtualFile(origin, JupyterNotebookSchemaVersion.loadNotebook(text))
      }
      synchronized(backed.holders) { backed.holders += disposable }
      Disposer.register(disposable) {
        // The removal and the emptiness check share one lock, so only the holder that empties the
        // set removes the entry. The two-argument remove leaves a newer model for the same file in
        // place.
        val last = synchronized(backed.holders) { backed.holders -= disposable; backed.holders.isEmpty() }
        if (last) loaded.remove(origin, backed)
      }
      return backed
    }

    fun createWithNotebook(file: VirtualFile, notebook: JupyterNotebook, disposable: Disposable): BackedNotebookVirtualFile {
      val backed = BackedNotebookVirtualFile(file.originalVirtualFile, notebook)
      // Put in first so the call below finds this model instead of loading the file's text.
      loaded[backed.file] = backed
      return getOrLoadForDisposable(file, disposable)
    }

    /**
     * Null when no disposable holds the file's model. This never loads anything.
     */
    fun takeIfBacked(file: VirtualFile): BackedNotebookVirtualFile? = loaded[file.originalVirtualFile]

    fun takeBackend(file: VirtualFile): BackedNotebookVirtualFile? = takeIfBacked(file)
  }
}
