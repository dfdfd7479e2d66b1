package org.jetbrains.completion.full.line.impl.local.files

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.nio.file.Path
import kotlin.io.path.isDirectory
import org.jetbrains.completion.full.line.LocalModelDescriptor

/**
 * The local models installed on this machine, one folder per model under [root], named by the descriptor's tag.
 */
@Service
class LocalModelsFilesService {
  val root: Path = Path.of(System.getProperty("full.line.models.path") ?: "${System.getProperty("user.home")}/.cache/full-line/models")

  fun isInstalled(descriptor: LocalModelDescriptor): Boolean = root.resolve(descriptor.tag()).isDirectory()

  /**
   * Brings the model to this machine when it is missing. The model download manager is not in this build, so a
   * missing model ends its download at once and stays available to download.
   */
  fun refreshAsyncFor(descriptor: LocalModelDescriptor) {
    LocalModelsShipmentState.downloadFinished(descriptor)
  }

  companion object {
    fun getInstance(): LocalModelsFilesService = service()
  }
}
