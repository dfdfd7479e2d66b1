// Stand-in for the vendor's utility library: loaders of bundled data files.
package ai.grazie.utils.mpp

import java.io.InputStream

interface DataLoader {
  class Path(val parts: List<String>) {
    fun toAbsolutePath(): String = "/" + parts.joinToString("/")
  }

  suspend fun bytes(path: Path): ByteArray
  suspend fun text(path: Path): String
}

interface RootStreamDataLoader : DataLoader {
  fun stream(path: DataLoader.Path): InputStream
}
