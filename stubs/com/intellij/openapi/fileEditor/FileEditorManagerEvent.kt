// Stand-in for the IDE's event of a change of the selected editor.
package com.intellij.openapi.fileEditor

/**
 * Only the new editor; the IDE's event also carries old and new files.
 */
class FileEditorManagerEvent(val manager: FileEditorManager, val newEditor: FileEditor?)
