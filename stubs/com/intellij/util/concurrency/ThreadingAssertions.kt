// Stand-in for the IDE's threading assertions and application executor.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * These checks are empty here, whereas the IDE's checks throw on the wrong thread.
 */
object ThreadingAssertions {
  @JvmStatic fun assertWriteAccess() {}
  @JvmStatic fun assertReadAccess() {}
  @JvmStatic fun assertEventDispatchThread() {}
  @JvmStatic fun assertBackgroundThread() {}
}

object AppExecutorUtil {
  private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "AppExecutor").apply { isDaemon = true } }

  @JvmStatic fun getAppExecutorService(): ExecutorService = pool
}
