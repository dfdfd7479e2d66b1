// Stand-in for the IDE's kinds of process output.
package com.intellij.execution.process

class ProcessOutputType private constructor(val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField val STDOUT = ProcessOutputType("stdout")
    @JvmField val STDERR = ProcessOutputType("stderr")
    @JvmField val SYSTEM = ProcessOutputType("system")

    /** Whether the output of that kind is the process's error stream. */
    @JvmStatic fun isStderr(outputType: Any): Boolean = outputType.toString() == STDERR.name
  }
}
