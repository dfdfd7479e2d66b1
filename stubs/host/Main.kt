// The start: loads plugin.xml as the IDE would, opens a project folder, runs its startup activities, then does one command.
package host

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.Extensions
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

/** The commands of the start, each given the open project and its own arguments. */
val commands: Map<String, suspend (Project, List<String>) -> Unit> = mapOf(
  "complete" to ::complete,
  "run" to ::run,
  "inspect" to ::inspect,
  "action" to ::action,
  "settings" to ::settings,
  "open" to ::open,
  "toolwindow" to ::toolwindow,
  "remote" to ::remote,
)

fun main(args: Array<String>) {
  if (args.size < 2 || args[1] !in commands) {
    System.err.println("usage: PROJECT_DIR COMMAND [ARGS...]; commands: ${commands.keys.joinToString()}")
    exitProcess(2)
  }
  val code = runBlocking {
    val project = openProject(File(args[0]))
    try {
      val shownToolWindow = showToolWindowBeside(project, args.drop(2))
      commands.getValue(args[1])(project, args.drop(2))
      shownToolWindow?.invoke()
      0
    }
    catch (e: UsageException) {
      System.err.println(e.message)
      2
    }
    finally {
      // The IDE closes its project when it exits: what the project holds, such as a server it started, ends with it.
      Disposer.dispose(project)
    }
  }
  exitProcess(code)
}

class UsageException(message: String) : Exception(message)

private val appStarted = java.util.concurrent.atomic.AtomicBoolean()

/** Opens the folder as a project and runs the startup activities that plugin.xml registers; the first one tells that the application has started. */
suspend fun openProject(dir: File): Project {
  Host.load()
  ApplicationManager.getApplication()
  val project = Project(dir.absoluteFile.normalize().path)
  ProjectManager.openProjects += project
  if (appStarted.compareAndSet(false, true)) {
    ApplicationManager.getApplication().messageBus.syncPublisher(com.intellij.ide.AppLifecycleListener.TOPIC).appStarted()
  }
  // Activities are extensions: created once, then run for each project that opens; the work they begin ends before the command.
  val before = Host.runningWork()
  /**
   * Background activities run at once in this same loop, not later in the background as the IDE
   * runs them.
   */
  for (activity in Extensions.of("com.intellij.postStartupActivity", null) + Extensions.of("com.intellij.backgroundPostStartupActivity", null)) {
    when (activity) {
      is ProjectActivity -> activity.execute(project)
      is StartupActivity -> activity.runActivity(project)
    }
  }
  Host.awaitBackgroundWork(before)
  return project
}

/** A file of the project, by a path absolute or relative to the project folder. */
fun projectFile(project: Project, path: String): File =
  File(path).takeIf { it.isAbsolute } ?: File(project.basePath, path)
