// Stand-in for the IDE's program runners: the runners that plugin.xml registers under com.intellij.programRunner.
package com.intellij.execution.runners

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.extensions.ExtensionPointName

/** What a runner is asked to run. */
class ExecutionEnvironment(val executorId: String, val runProfile: RunProfile)

interface ProgramRunner<Settings> {
  fun getRunnerId(): String

  fun canRun(executorId: String, profile: RunProfile): Boolean

  fun execute(environment: ExecutionEnvironment)

  companion object {
    @JvmField val PROGRAM_RUNNER_EP: ExtensionPointName<ProgramRunner<*>> = ExtensionPointName("com.intellij.programRunner")

    @JvmStatic fun findRunnerById(id: String): ProgramRunner<*>? = PROGRAM_RUNNER_EP.extensionList.firstOrNull { it.getRunnerId() == id }
  }
}
