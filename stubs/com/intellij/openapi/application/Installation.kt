// Stand-in for the IDE's installation facts: its permanent id (`-Didea.installation.id`, else derived from the user
// name), whether the user is new (`-Didea.new.user=true`) and the release date of the build.
package com.intellij.openapi.application

object PermanentInstallationID {
  @JvmStatic fun get(): String = System.getProperty("idea.installation.id") ?: java.util.UUID.nameUUIDFromBytes(System.getProperty("user.name").toByteArray()).toString()
}

object ConfigImportHelper {
  /** A new user had no settings of an earlier version to import. */
  @JvmStatic fun isNewUser(): Boolean = System.getProperty("idea.new.user").toBoolean()

  /** The host starts with settings of its own, never imported. */
  @JvmStatic fun isFirstSession(): Boolean = false
  @JvmStatic fun isConfigImported(): Boolean = false
}
