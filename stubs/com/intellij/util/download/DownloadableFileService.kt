// Stand-in for the IDE's file download service: downloads the files over plain URL connections into a folder.
package com.intellij.util.download

import java.io.File
import java.io.IOException
import java.net.URI

interface DownloadableFileDescription {
  val downloadUrl: String
  val presentableFileName: String
}

interface FileDownloader {
  /** Downloads every file into [targetDir]; the first that fails throws an IOException. */
  fun download(targetDir: File): List<Pair<File, DownloadableFileDescription>>
}

class DownloadableFileService {
  fun createFileDescription(downloadUrl: String, fileName: String): DownloadableFileDescription = object : DownloadableFileDescription {
    override val downloadUrl: String = downloadUrl
    override val presentableFileName: String = fileName
  }

  fun createDownloader(fileDescriptions: List<DownloadableFileDescription>, presentableDownloadName: String): FileDownloader = object : FileDownloader {
    override fun download(targetDir: File): List<Pair<File, DownloadableFileDescription>> {
      targetDir.mkdirs()
      return fileDescriptions.map { description ->
        val file = File(targetDir, description.presentableFileName)
        try {
          URI(description.downloadUrl).toURL().openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        }
        catch (e: IOException) {
          throw IOException("Cannot download $presentableDownloadName: ${description.downloadUrl}", e)
        }
        file to description
      }
    }
  }

  companion object {
    private val instance = DownloadableFileService()

    @JvmStatic
    fun getInstance(): DownloadableFileService = instance
  }
}
