// Stand-in for the IDE's error of a run that cannot start.
package com.intellij.execution

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
