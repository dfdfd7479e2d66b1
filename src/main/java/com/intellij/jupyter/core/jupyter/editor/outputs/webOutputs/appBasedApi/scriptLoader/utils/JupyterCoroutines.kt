package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs work of the plug-in on a background thread, in the application's scope. */
fun launchBackground(block: suspend CoroutineScope.() -> Unit): Job =
  ApplicationManager.getApplication().coroutineScope.launch(Dispatchers.Default, block = block)

/** Runs work of the plug-in on the UI thread, in the application's scope. */
fun launchEdt(block: suspend CoroutineScope.() -> Unit): Job =
  ApplicationManager.getApplication().coroutineScope.launch(Dispatchers.EDT, block = block)

/** The coroutine scope of the plug-in's work that lives as long as the application. */
object JupyterCoroutine {
  object Utils {
    /**
     * Read anew on each access; work launched here ends with the application's scope, not with a
     * project.
     */
    val scope: CoroutineScope get() = ApplicationManager.getApplication().coroutineScope
  }
}
