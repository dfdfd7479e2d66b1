package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.projectRoots.Sdk

/**
 * Open so more specific run failures can extend it. executeAndReadStdout throws it on a failed
 * command or a timeout.
 */
open class JupyterExecutionException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/** A failure that the user is not told about (it is only logged). */
class JupyterIgnoreNotificationException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/**
 * The file is nullable here, unlike in JupyterKernelSpecMissingException.
 */
class JupyterKernelDoesNotExistsException(val notebookVirtualFile: BackedNotebookVirtualFile?, message: String?) : Exception(message)

class JupyterKernelSpecMissingException(val notebookVirtualFile: BackedNotebookVirtualFile, message: String?) : Exception(message)

/** The kernel of a session is gone from the server (404 on its channels). */
class JupyterKernelTerminatedException : Exception("The Jupyter kernel has been terminated")

class JupyterLoginException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** The package that a managed server needs could not be installed in the interpreter. */
class JupyterManagedPackageInstallException(val packageName: String, val sdk: Sdk) :
  Exception("Cannot install $packageName into the interpreter ${sdk.name}")

class JupyterManagedServerExited(message: String?, cause: Throwable? = null) : Exception(message, cause)

class JupyterNoSdkInstalledException(message: String? = null) : Exception(message)

/** A failure that knows how to lead the user out of it. */
abstract class JupyterResolvableException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  /**
   * Suspending, so it can only be called from a coroutine.
   */
  abstract suspend fun resolve()
}
