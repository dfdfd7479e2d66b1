// Stand-in for the IDE's coroutine that runs while a component is showing: started when it shows, cancelled when hidden.
package com.intellij.util.ui

import com.intellij.openapi.application.EDT
import java.awt.event.HierarchyEvent
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

fun JComponent.launchOnShow(debugName: String, block: suspend CoroutineScope.() -> Unit): Job {
  val parent = SupervisorJob()
  var running: Job? = null
  fun update() {
    if (isShowing && running?.isActive != true) running = CoroutineScope(parent + Dispatchers.EDT).launch(block = block)
    else if (!isShowing) running?.cancel()
  }
  addHierarchyListener { e -> if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) update() }
  update()
  return parent
}
