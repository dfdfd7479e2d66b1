// Stand-in for the IDE's undo manager: it keeps the undoable actions of a project, newest last.
package com.intellij.openapi.command.undo

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

interface UndoableAction {
  fun undo()
  fun redo()
}

class UndoManager private constructor() {
  val actions: MutableList<UndoableAction> = java.util.concurrent.CopyOnWriteArrayList()

  fun undoableActionPerformed(action: UndoableAction) {
    actions += action
  }

  companion object {
    private val managers = ConcurrentHashMap<Project, UndoManager>()
    @JvmStatic fun getInstance(project: Project): UndoManager = managers.getOrPut(project) { UndoManager() }
  }
}
