/*
 * Builds Spring context items for a project once and caches them in SpringContextCache. A caller
 * reads the cache first. On a miss it queues a computation in the service scope on a dispatcher
 * limited to one parallel task, then waits for it. Concurrent misses therefore run one after
 * another, and later ones find the cache already filled.
 */
package com.intellij.ml.llm.javaee.spring.completion.context

import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextItem
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Service(Service.Level.PROJECT)
class AsyncSpringContextService(private val project: Project, private val cs: CoroutineScope) {
  private val contextDispatcher = Dispatchers.Default.limitedParallelism(1)
  private val componentsFinder = SpringComponentsFinder(project)

  suspend fun collectContext(maxFiles: Int): List<ContextItem>? {
    val springContextCache = SpringContextCache.getInstance(project)
    val cachedContext = springContextCache.getCachedContext()
    if (cachedContext != null) {
      return cachedContext
    }

    val job = cs.launch(contextDispatcher) {
      // Re-checked because another queued job may have filled the cache while this one waited.
      val existingContext = springContextCache.getCachedContext()
      if (existingContext != null) return@launch
      springContextCache.cacheContext(calculateContext(maxFiles))
    }

    job.join()

    return springContextCache.getCachedContext()
  }

  private suspend fun calculateContext(maxFiles: Int): List<ContextItem> {
    val controllers = componentsFinder.findControllers()
    val services = componentsFinder.findServices()
    // Controllers come first: 3 controllers, 5 services and maxFiles 4 give all controllers plus
    // one service.
    val allClasses = (controllers + services).take(maxFiles)
    return readAction {
      allClasses.mapNotNull { it.createContextFromPsiClass() }
    }
  }

  companion object {
    fun getInstance(project: Project): AsyncSpringContextService {
      return project.service<AsyncSpringContextService>()
    }
  }
}
