package org.jetbrains.completion.full.line.local

import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.language.localModelDescriptor
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporterEP
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter

/**
 * A local model as its host describes it in its model.xml and the list of installed models keeps it: its version,
 * the ids of the languages it completes and the native server that runs it.
 */
class ModelSchema {
  /**
   * Mutable with defaults, so the XML serializer can make the object and fill it in.
   */
  var version: String = ""
  var languageIds: MutableList<String> = mutableListOf()
  var native: NativeServerSchema? = null

  fun languages(): List<String> = languageIds

  /** The name of the model's folder among the installed models. */
  fun uid(): String = (languageIds + version).joinToString("-")

  /**
   * Both language and version must match: languageIds [java, kotlin] with version 2 suit (kotlin,
   * 2) but not (kotlin, 3).
   */
  fun suitableFor(descriptor: LocalModelDescriptor): Boolean = descriptor.language in languageIds && descriptor.version == version

  /** A model stays useful while the supporter of one of its languages still runs it. */
  fun isUsefulModel(): Boolean = FullLineLanguageSupporterEP.EP_NAME.extensionList.any { ep ->
    (ep.instance as FullLineLanguageSupporter).modelSettings?.localModelDescriptor?.let { suitableFor(it) } == true
  }
}

/** The native server that runs a model: its version and the archive it is downloaded in. */
class NativeServerSchema {
  var version: String = ""
  var archive: String = ""
}

/** The folder that the server's archive is unpacked into, beside the model. */
fun NativeServerSchema.extractedName(): String = "native-server-$version"

/** The models installed on this machine. */
class LocalModelsSchema(var version: Int = 1, var models: MutableList<ModelSchema> = mutableListOf())

/**
 * Each of these exceptions keeps its cause and adds the cause's message to its own.
 */
class ModelDownloadNetworkException(cause: Throwable) : Exception("Model download failed: ${cause.message}", cause)

class JarModelExtractException(cause: Throwable) : Exception("Model archive cannot be unpacked: ${cause.message}", cause)

class NativeServerExtractException(cause: Throwable) : Exception("Native server archive cannot be unpacked: ${cause.message}", cause)
