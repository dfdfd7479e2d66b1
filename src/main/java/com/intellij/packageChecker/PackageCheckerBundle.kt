package com.intellij.packageChecker

import com.intellij.DynamicBundle
import com.intellij.openapi.util.registry.Registry
import com.intellij.packageChecker.model.Package
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

/**
 * Also named in the PropertyKey annotation, which needs a compile-time constant.
 */
private const val BUNDLE = "messages.PackageCheckerBundle"

object PackageCheckerBundle : DynamicBundle(BUNDLE) {
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}

/**
 * Settings of the checker, kept as registry keys so that the database address can point anywhere.
 */
object RegistryKeys {
  /**
   * Read from the registry on every access, so a changed value applies the next time it is read.
   */
  val databaseUrl: String get() = Registry.stringValue("packagechecker.database.url")
  val configUrl: String get() = Registry.stringValue("packagechecker.config.url")
  val disableRemoteConfiguration: Boolean get() = Registry.`is`("packagechecker.remote.configuration.disabled")
}

/**
 * Coordinates that tell two packages apart, version included: lower-cased and with the version normalized,
 * so "v1.2.0" and "1.2.0" of the same package give the same value.
 */
fun Package.matchCoordinates(): String = "${type.name}:${namespace.orEmpty()}:$name:${version.normalized}".lowercase()
