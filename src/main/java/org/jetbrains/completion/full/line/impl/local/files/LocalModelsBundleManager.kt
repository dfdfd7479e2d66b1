package org.jetbrains.completion.full.line.impl.local.files

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.io.File
import org.jetbrains.completion.full.line.local.ModelSchema
import org.jetbrains.completion.full.line.local.NativeServerSchema

/**
 * The native servers shipped inside the plug-in. This build ships none, so every server is downloaded with its model.
 */
@Service
class LocalModelsBundleManager {
  /**
   * Always false, so every server takes the download path.
   */
  fun hasBundledServerWithSameVersion(native: NativeServerSchema?): Boolean = false

  /** The folder the bundled server of [schema] is unpacked into; null when none is shipped. */
  fun unpackBundledServer(schema: ModelSchema): File? = null

  companion object {
    /**
     * One instance for the application, made by the service container.
     */
    fun getInstance(): LocalModelsBundleManager = service()
  }
}
