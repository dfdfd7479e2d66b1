// Stand-in for the IDE's mapping of service addresses to the user's region: addresses stay as they are.
package com.intellij.ide

import java.util.concurrent.CompletableFuture

object RegionUrlMapper {
  @JvmStatic fun tryMapUrl(url: String): CompletableFuture<String> = CompletableFuture.completedFuture(url)
}
