// Stand-in for the IDE's SDKs (interpreters and JDKs).
package com.intellij.openapi.projectRoots

class Sdk(val name: String, val homePath: String?) {
  /** What the interpreter says its version is (`HOME --version`); null when it cannot be run. */
  val versionString: String? by lazy {
    runCatching {
      val process = ProcessBuilder(homePath, "--version").redirectErrorStream(true).start()
      process.inputStream.bufferedReader().readText().trim().takeIf { process.waitFor() == 0 && it.isNotEmpty() }
    }.getOrNull()
  }
}
