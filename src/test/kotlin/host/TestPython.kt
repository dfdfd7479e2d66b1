package host

import org.junit.jupiter.api.Assumptions.assumeTrue

/** The interpreter that the tests' managed Jupyter servers start from, when it has a Jupyter app (.ci/run installs python3-notebook). */
val testPython: String? = "/usr/bin/python3".takeIf { runCatching { ProcessBuilder(it, "-c", "import notebook").start().waitFor() == 0 }.getOrDefault(false) }

/** Makes [testPython] the project's interpreter (`python.sdk.path`), or skips the test without it. */
fun useTestPython() {
  // Skips rather than fails, so machines without a Jupyter-enabled python3 still pass.
  assumeTrue(testPython != null, "no Python interpreter with Jupyter")
  // The !! cannot throw here, because assumeTrue has already aborted the test when the value is
  // null.
  System.setProperty("python.sdk.path", testPython!!)
}
