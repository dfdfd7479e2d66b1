package org.jetbrains.completion.full.line.impl.local.files

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Future
import org.jetbrains.completion.full.line.LocalModelDescriptor

/**
 * The local models installed on this machine, one folder per model under [root], listed in its `models.xml`.
 */
@Service
class LocalModelsFilesService {
  /**
   * The system property full.line.models.path replaces the default folder under the user's home.
   */
  val root: Path = Path.of(System.getProperty("full.line.models.path") ?: "${System.getProperty("user.home")}/.cache/full-line/models")

  /**
   * Lazy, so the folder is made on the first use of the list; an existing folder is left as it is.
   */
  private val schemaManager: LocalModelsSchemaManager by lazy { LocalModelsSchemaManager(Files.createDirectories(root).resolve("models.xml").toFile()) }

  fun isInstalled(descriptor: LocalModelDescriptor): Boolean = schemaManager.getModel(descriptor) != null

  /**
   * Brings the model to this machine when it is missing: downloads it from the model host in the background and
   * lists it among the installed models. A failed download leaves the model available to download.
   */
  fun refreshAsyncFor(descriptor: LocalModelDescriptor): Future<*> = ApplicationManager.getApplication().executeOnPooledThread {
    try {
      // Checked again on the pooled thread, so a model installed after the task was queued is not
      // downloaded again.
      if (!isInstalled(descriptor)) schemaManager.addModel(LocalModelsDownloadManager(root.toFile()).download(descriptor))
    }
    catch (e: Exception) {
      LOG.warn("Model ${descriptor.tag()} cannot be downloaded", e)
    }
    finally {
      // Runs on success, failure and skip alike, so the model leaves DOWNLOADING whenever the task
      // ends.
      LocalModelsShipmentState.downloadFinished(descriptor)
    }
  }

  companion object {
    private val LOG = Logger.getInstance(LocalModelsFilesService::class.java)

    fun getInstance(): LocalModelsFilesService = service()
  }
}
