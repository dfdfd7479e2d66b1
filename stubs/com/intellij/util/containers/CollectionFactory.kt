// Stand-in for the IDE's collection factory: its weak identity map is a Caffeine map with weak keys.
package com.intellij.util.containers

import com.github.benmanes.caffeine.cache.Caffeine
import java.util.concurrent.ConcurrentMap

object CollectionFactory {
  /** Keys are compared by identity and held weakly, so an entry goes once nothing else holds its key. */
  @JvmStatic
  fun <K : Any, V : Any> createConcurrentWeakIdentityMap(): ConcurrentMap<K, V> = Caffeine.newBuilder().weakKeys().build<K, V>().asMap()
}
