// Stand-in for the IDE's write commands: the command runs at once (write access is always granted here).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import com.intellij.util.ThrowableRunnable

class WriteCommandAction private constructor(private val project: Project?) {
  class Builder internal constructor(private val project: Project?) {
    private var name: String? = null

    fun withName(name: String?): Builder = also { this.name = name }

    /**
     * Runs the action at once, with no command, undo group or write lock, unlike the IDE.
     */
    fun <E : Throwable> run(action: ThrowableRunnable<E>) = action.run()

    fun <R, E : Throwable> compute(action: () -> R): R = action()
  }

  companion object {
    @JvmStatic fun writeCommandAction(project: Project?): Builder = Builder(project)
    @JvmStatic fun runWriteCommandAction(project: Project?, runnable: Runnable) = runnable.run()
  }
}

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: suspend () -> T): T = action()
