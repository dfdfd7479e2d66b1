// Stand-in for the IDE's command line of a process to start.
package com.intellij.execution.configurations

class GeneralCommandLine(vararg val command: String)
