package org.jetbrains.completion.full.line.impl.local

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.completion.full.line.LocalModelDescriptor

/**
 * Logs under the companion's class name, so output is attributed to LocalGeneratorsCache.
 */
private val LOG = MLCompletionLogger(Logger.getInstance(LocalGeneratorsCache.Companion::class.java), MLCompletionLogger.FeatureType.Completion)

/**
 * The local models whose generator could not be reached: they are not asked again until all generators are shut
 * down, as the settings page does when it is applied.
 */
@Service
class LocalGeneratorsCache {
  private val blocked = ConcurrentHashMap.newKeySet<LocalModelDescriptor>()

  /** Whether a model's generator may be asked. */
  enum class GeneratorState { AVAILABLE, BLOCKED }

  fun block(descriptor: LocalModelDescriptor, cause: Throwable) {
    LOG.warn("Generator of ${descriptor.tag()} failed, not used until restart", cause)
    blocked += descriptor
  }

  fun isBlocked(descriptor: LocalModelDescriptor): Boolean = descriptor in blocked

  fun hasBlockedDescriptors(): Boolean = blocked.isNotEmpty()

  fun shutdownAll() {
    blocked.clear()
  }

  companion object {
    fun getInstance(): LocalGeneratorsCache = service()
  }
}
