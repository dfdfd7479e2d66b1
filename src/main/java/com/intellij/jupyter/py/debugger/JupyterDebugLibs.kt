package com.intellij.jupyter.py.debugger

import com.jetbrains.python.PythonHelpersLocator
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** The Python helpers that the notebook debugger and the variables view put on the kernel's sys.path. */
object JupyterDebugLibs {
  /** The folder name of the notebook helpers, here and on a remote server. */
  const val JUPYTER_HELPER_DIR: String = "jupyter_debug"

  /** The notebook helper scripts: attaching the debugger, and the variables view's commands. */
  val jupyterHelperFiles: List<String> = listOf("pydev_jupyter_utils.py", "pydev_jupyter_vars.py")

  /** The folder of the Python plug-in's debugger, pydevd. */
  fun getPythonHelper(): String = PythonHelpersLocator.findPathStringInHelpers("pydev")

  /** The folder of the notebook helper scripts on this machine. */
  fun getJupyterHelper(): String = jupyterHelperDir.toString()

  fun readJupyterHelper(name: String): String =
    JupyterDebugLibs::class.java.getResourceAsStream("$JUPYTER_HELPER_DIR/$name")!!.use { it.readBytes().decodeToString() }

  /**
   * Copied from the plug-in once a run, to a new temporary folder that only this user may write to, and that stays the
   * same for the run so that a running kernel keeps finding it.
   */
  private val jupyterHelperDir: Path by lazy {
    val dir = Files.createDirectories(Files.createTempDirectory("jupyter-debug-helpers-").resolve(JUPYTER_HELPER_DIR))
    for (name in jupyterHelperFiles) {
      JupyterDebugLibs::class.java.getResourceAsStream("$JUPYTER_HELPER_DIR/$name")!!.use { Files.copy(it, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING) }
    }
    dir
  }
}
