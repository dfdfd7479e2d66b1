package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.util.messages.Topic

/** A notebook file got a new name; [newRelativePath] is its path from the project root when it has one. */
class NotebookFileRenamedEvent(val notebookVirtualFile: BackedNotebookVirtualFile, val newName: String, val newRelativePath: String?)

/**
 * Subscribers of NOTEBOOK_FILE_RENAMED_TOPIC receive the event with the file's new name and path.
 */
interface NotebookFileRenameListener {
  fun fileRenamed(event: NotebookFileRenamedEvent)

  companion object {
    // JvmField so Java code reads the topic as a static field.
    @JvmField
    val NOTEBOOK_FILE_RENAMED_TOPIC: Topic<NotebookFileRenameListener> = Topic.create("Notebook file renamed", NotebookFileRenameListener::class.java)
  }
}
