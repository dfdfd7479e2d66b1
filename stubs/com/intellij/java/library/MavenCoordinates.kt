// Stand-in for the IDE's Maven coordinates of a library.
package com.intellij.java.library

data class MavenCoordinates(val groupId: String, val artifactId: String, val version: String, val classifier: String? = null)

interface LibraryWithMavenCoordinatesProperties {
  val mavenCoordinates: MavenCoordinates?
}
