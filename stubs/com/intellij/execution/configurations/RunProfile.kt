// Stand-in for the IDE's run profile: what a run configuration runs.
package com.intellij.execution.configurations

interface RunProfile {
  fun getName(): String
}
