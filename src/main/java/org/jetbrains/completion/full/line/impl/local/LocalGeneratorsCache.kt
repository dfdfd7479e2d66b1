package org.jetbrains.completion.full.line.impl.local

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionNativeServerEventsReporter
import com.intellij.ml.inline.completion.impl.id.NativeServerId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.impl.platform.PipelineStorage
import org.jetbrains.completion.full.line.impl.platform.diagnostics.adapters.nativeServer.NativeServerDiagnostic
import org.jetbrains.completion.full.line.local.generation.model.remote.NativeServerGenerator
import org.jetbrains.completion.full.line.local.suggest.collector.FullLineGenerationFacade

/**
 * Logs under the companion's class name, so output is attributed to LocalGeneratorsCache.
 */
private val LOG = MLCompletionLogger(Logger.getInstance(LocalGeneratorsCache.Companion::class.java), MLCompletionLogger.FeatureType.Completion)

/**
 * The generators of the local models, kept in a [PipelineStorage]: a model's generator is made once and reused. One
 * that failed is dropped, and its model is not asked again until the registry's restart delay has passed; the settings
 * page shuts all generators down when it is applied.
 */
@Service
class LocalGeneratorsCache {
  /** Internal for tests, which end the restart delays through its own hook. */
  internal val storage = PipelineStorage<LocalModelDescriptor, NativeServerGenerator>(MAX_GENERATORS)
  private val blocked = ConcurrentHashMap.newKeySet<LocalModelDescriptor>()

  /** Whether a model's generator may be asked. */
  enum class GeneratorState { AVAILABLE, BLOCKED }

  /**
   * The model's generator, made on first use with a diagnostic of its own for the `Native Servers` tab; null while its
   * relaunch is prohibited.
   */
  suspend fun generator(descriptor: LocalModelDescriptor): NativeServerGenerator? {
    storage.get(descriptor)?.let { return it.generator }
    if (storage.shouldProhibitLoad(descriptor)) return null
    val reporter = MLCompletionNativeServerEventsReporter(NativeServerId(descriptor.tag()))
    return NativeServerGenerator(NativeServerDiagnostic(reporter)).also { storage.store(descriptor, FullLineGenerationFacade(it)) }
  }

  fun block(descriptor: LocalModelDescriptor, cause: Throwable) {
    LOG.warn("Generator of ${descriptor.tag()} failed, not relaunched until the restart delay has passed", cause)
    blocked += descriptor
    // Drops the dead generator, which prohibits its relaunch from now on.
    storage.get(descriptor)
  }

  fun isBlocked(descriptor: LocalModelDescriptor): Boolean = storage.shouldProhibitLoad(descriptor)

  fun hasBlockedDescriptors(): Boolean = blocked.any { isBlocked(it) }

  fun shutdownAll() {
    storage.clear()
  }

  companion object {
    /** How many models' generators are kept at once; the least recently used one is shut down for another. */
    private const val MAX_GENERATORS = 3

    fun getInstance(): LocalGeneratorsCache = service()
  }
}
