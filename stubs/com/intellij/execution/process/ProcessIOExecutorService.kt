// Stand-in for the IDE's pool of threads for process and network I/O.
package com.intellij.execution.process

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ProcessIOExecutorService {
  @JvmField val INSTANCE: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "ProcessIOExecutorService").apply { isDaemon = true } }
}
