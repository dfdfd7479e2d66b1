package org.jetbrains.completion.full.line.impl.local

import com.intellij.openapi.util.registry.Registry
import com.intellij.util.system.CpuArch
import java.net.URLEncoder
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.local.ModelSchema
import org.jetbrains.completion.full.line.local.NativeServerSchema

/**
 * The host that local models and their native servers are downloaded from, at the URL of the registry key
 * [HOST_KEY]: a language's models under `/models/LANGUAGE`, a version's model.xml and jar under its version's folder,
 * the servers under `/servers/VERSION`.
 */
class HostApi private constructor(private val host: String) {
  /**
   * The language id is percent-encoded so that it stays one path segment; "C#" becomes "C%23".
   */
  fun model(descriptor: LocalModelDescriptor): String = "$host/models/${URLEncoder.encode(descriptor.language, Charsets.UTF_8)}"

  /**
   * Version and archive go into the path as given, e.g. version 1.2 and archive a.zip give
   * HOST/servers/1.2/a.zip.
   */
  fun server(version: String, archive: String): String = "$host/servers/$version/$archive"

  companion object {
    /**
     * Read on every getInstance, so a registry change applies to the next URL; a trailing slash is
     * dropped so that paths never get two.
     */
    const val HOST_KEY: String = "full.line.models.host.url"

    /** This machine's system and processor, as the names of downloads give them. */
    val os: String
      get() = System.getProperty("os.name").lowercase().let { if (it.startsWith("windows")) "windows" else if (it.startsWith("mac")) "macos" else "linux" }
    /**
     * Every processor but 64-bit ARM is taken as x86_64.
     */
    val cpu: String
      get() = if (CpuArch.isArm64()) "aarch64" else "x86_64"

    /** The host of the models of [version]; every version has the same one. */
    fun getInstance(version: String): HostApi = HostApi(Registry.stringValue(HOST_KEY).trimEnd('/'))

    fun getInstance(model: ModelSchema): HostApi = getInstance(model.version)

    fun getInstance(native: NativeServerSchema): HostApi = getInstance(native.version)
  }
}
