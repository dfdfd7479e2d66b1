/*
 * Downloads a local completion model into a per-model folder under root and unpacks it there. The
 * public download call picks a version and fetches the model's XML schema. It then lists the files
 * to fetch: the model jar always, plus the native server archive unless a bundled server with the
 * same version exists. These go into a folder named by the schema's uid, after which the jar is
 * extracted and either the bundled server or the downloaded archive is unpacked. Network IO
 * failures become ModelDownloadNetworkException, while extraction failures surface as their own
 * exception types.
 */
package org.jetbrains.completion.full.line.impl.local.files

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.JDOMUtil
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.download.DownloadableFileDescription
import com.intellij.util.download.DownloadableFileService
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.delete
import com.intellij.util.io.ZipUtil
import com.intellij.util.xmlb.XmlSerializer
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.resolve
import kotlin.io.walkTopDown
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.local.extractedName
import org.jetbrains.completion.full.line.impl.local.HostApi
import org.jetbrains.completion.full.line.local.JarModelExtractException
import org.jetbrains.completion.full.line.local.ModelDownloadNetworkException
import org.jetbrains.completion.full.line.local.ModelSchema
import org.jetbrains.completion.full.line.local.NativeServerExtractException
import org.jetbrains.completion.full.line.logs.FullLineDetailsLogs
import org.jetbrains.completion.full.line.selectModelVersion

@Suppress("UselessCallOnNotNull")
internal class LocalModelsDownloadManager(private val root: File) {
  /**
   * Only ModelDownloadNetworkException is logged as a failed download before being rethrown;
   * extraction exceptions pass through without that log entry.
   */
  @RequiresBackgroundThread
  fun download(localModelDescriptor: LocalModelDescriptor): ModelSchema {
    val version = selectModelVersion(localModelDescriptor)
    try {
      val schema = downloadModelSchema(localModelDescriptor, version)
      // Computed once and passed to both collecting and downloading, so that when a bundled server
      // is used its archive is neither fetched nor extracted.
      val hasBundledNative = LocalModelsBundleManager.getInstance().hasBundledServerWithSameVersion(schema.native)
      val downloadService = DownloadableFileService.getInstance()!!
      val filesToDownload = collectFilesToDownload(schema, hasBundledNative, downloadService, localModelDescriptor)
      LOG.info(filesToDownload.joinToString("\n", prefix = "Files to download:\n") { "${it.downloadUrl} --> ${it.presentableFileName}" })
      downloadFiles(downloadService, filesToDownload, localModelDescriptor, schema, hasBundledNative)
      FullLineDetailsLogs.successfullyDownload(localModelDescriptor, version)
      return schema
    }
    catch (e: ModelDownloadNetworkException) {
      FullLineDetailsLogs.failedDownload(localModelDescriptor, version)
      throw e
    }
  }

  private fun downloadModelSchema(localModelDescriptor: LocalModelDescriptor, version: String): ModelSchema {
    val host = HostApi.getInstance(version).model(localModelDescriptor)
    LOG.info("Schema to download: $host/$version/model.xml")
    // The schema URL is host/version/model.xml; only IOException from the connection is wrapped,
    // so malformed XML or deserialization errors propagate unchanged.
    val request = HttpRequests.request("$host/$version/model.xml")
    val content = try {
      request.connect { it.reader.readText() }
    }
    catch (e: IOException) {
      throw ModelDownloadNetworkException(e)
    }
    val element = JDOMUtil.load(content)
    return XmlSerializer.deserialize(element, ModelSchema::class.java)
  }

  private fun collectFilesToDownload(
    model: ModelSchema,
    hasBundledNative: Boolean,
    downloadableService: DownloadableFileService,
    localModelDescriptor: LocalModelDescriptor
  ): List<DownloadableFileDescription> {
    val modelHost = HostApi.getInstance(model).model(localModelDescriptor)
    val tag = localModelDescriptor.tag()
    // Example: tag "Python" and schema version "1.2" give "local-model-python-1.2.jar", fetched
    // from modelHost/1.2/local-model-python-1.2.jar.
    val fileName = modelJar(tag, model.version)
    val list = mutableListOf<DownloadableFileDescription>()
    val description = downloadableService.createFileDescription(
      "$modelHost/${model.version}/$fileName",
      fileName
    )
    list.add(description)
    // With no native section in the schema, only the model jar is downloaded.
    model.native?.let { nativeSchema ->
      if (!hasBundledNative) {
        val serverHost = HostApi.getInstance(nativeSchema).server(nativeSchema.version, nativeSchema.archive)
        val description = downloadableService.createFileDescription(serverHost, nativeSchema.archive)
        list.add(description)
      }
    }
    return list
  }

  private fun downloadFiles(
    downloadableService: DownloadableFileService,
    filesToDownload: List<DownloadableFileDescription>,
    localModelDescriptor: LocalModelDescriptor,
    schema: ModelSchema,
    hasBundledNative: Boolean
  ) {
    val downloader = downloadableService.createDownloader(filesToDownload, "${localModelDescriptor.language} model")
    // All downloaded files and extracted content share this one folder, named by the schema's uid.
    val modelFolder = root.resolve(schema.uid())
    try {
      downloader.download(modelFolder)
      LOG.info("${filesToDownload.size} files successfully download to ${modelFolder.absolutePath}")
    }
    catch (e: IOException) {
      throw ModelDownloadNetworkException(e)
    }
    // extractModel finds the jar by the same modelJar name that was given as the download's file
    // name, so both must be built from the same tag and version.
    extractModel(localModelDescriptor.tag(), schema.version, modelFolder)
    if (hasBundledNative) {
      val server = LocalModelsBundleManager.getInstance().unpackBundledServer(schema)
      // A null result from unpacking the bundled server is turned into
      // NativeServerExtractException.
      if (server == null) {
        throw NativeServerExtractException(NullPointerException("Couldn't extract model for ${schema.native?.version}"))
      }
      LOG.info("Bundled native server unpacked (${schema.native?.version}).")
    }
    else {
      extractNativeServer(schema, modelFolder)
    }
    val files = modelFolder.walkTopDown().toList().filter { it.isFile }
    LOG.info(files.joinToString("\n", prefix = "Result files:\n") { it.absolutePath })
  }

  /**
   * Does nothing when the schema has no native section; the archive is deleted only after
   * extraction succeeds, since a failure throws first.
   */
  private fun extractNativeServer(schema: ModelSchema, modelFolder: File) {
    schema.native?.let { nativeSchema ->
      val archive = modelFolder.resolve(nativeSchema.archive).toPath()
      val extracted = modelFolder.resolve(nativeSchema.extractedName()).toPath()
      try {
        ZipUtil.extract(archive, extracted, null, true)
        LOG.info("Archive with native server extracted to ${extracted.toAbsolutePath()}")
      }
      catch (e: IOException) {
        throw NativeServerExtractException(e)
      }
      archive.delete()
    }
  }

  /**
   * The jar is unpacked into a temporary temp-<tag>.zip directory. That directory must contain an
   * entry whose name starts with "<tag>-", otherwise first throws NoSuchElementException. The
   * entry's children are moved up into modelFolder, and the temporary directory is removed
   * afterwards.
   */
  private fun extractModel(tag: String, version: String, modelFolder: File) {
    val archive = modelFolder.resolve(modelJar(tag, version)).toPath()
    val extracted = modelFolder.resolve("temp-$tag.zip")
    try {
      ZipUtil.extract(archive, extracted.toPath(), null, true)
      LOG.info("Jar file with model extracted to ${extracted.absolutePath}")
    }
    catch (e: IOException) {
      throw JarModelExtractException(e)
    }
    archive.delete()
    val match = extracted.listFiles()!!.first { it.name.startsWith("$tag-") }
    match.listFiles()!!.forEach {
      Files.move(it.toPath(), modelFolder.resolve(it.name).toPath())
    }
    extracted.deleteRecursively()
  }

  private fun modelJar(tag: String, version: String): String {
    // Lowercasing applies only to the jar file name; extractModel matches the inner folder prefix
    // with the tag as given.
    val fixedId = tag.lowercase()
    return "local-model-$fixedId-$version.jar"
  }

  companion object {
    /**
     * Created lazily, on first log call.
     */
    private val LOG: MLCompletionLogger by lazy {
      MLCompletionLogger(Logger.getInstance(Companion::class.java), MLCompletionLogger.FeatureType.Completion)
    }
  }
}
