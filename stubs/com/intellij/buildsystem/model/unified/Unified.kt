// Stand-in for the IDE's build-system-neutral dependency coordinates.
package com.intellij.buildsystem.model.unified

data class UnifiedCoordinates(val groupId: String?, val artifactId: String?, val version: String?) {
  val displayName: String get() = listOfNotNull(groupId, artifactId, version).joinToString(":")
}

data class UnifiedDependency(val coordinates: UnifiedCoordinates, val scope: String? = null) {
  val displayName: String get() = coordinates.displayName
}
