// Stand-in for the IDE's runnable that may throw, and its small immutable map.
package com.intellij.util

fun interface ThrowableRunnable<T : Throwable> {
  /**
   * Declares no throws T here, unlike the IDE's run.
   */
  fun run()
}

/** An immutable map whose [plus] and [minus] answer changed copies. */
class SmartFMap<K : Any, V : Any> private constructor(private val map: Map<K, V>) : Map<K, V> by map {
  fun plus(key: K, value: V): SmartFMap<K, V> = SmartFMap(map + (key to value))
  fun minus(key: K): SmartFMap<K, V> = SmartFMap(map - key)

  companion object {
    @JvmStatic fun <K : Any, V : Any> emptyMap(): SmartFMap<K, V> = SmartFMap(kotlin.collections.emptyMap())
  }
}

inline fun <reified T> Any?.asSafely(): T? = this as? T

/** A disposable that cancels the scope when disposed. */
fun kotlinx.coroutines.CoroutineScope.asDisposable(): com.intellij.openapi.Disposable =
  com.intellij.openapi.Disposable { coroutineContext[kotlinx.coroutines.Job]?.cancel() }
