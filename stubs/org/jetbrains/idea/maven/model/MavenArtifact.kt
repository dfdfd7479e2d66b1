// Stand-in for the Maven plug-in's resolved artifacts and their tree.
package org.jetbrains.idea.maven.model

class MavenArtifact(val groupId: String, val artifactId: String, val version: String?)

class MavenArtifactNode(val artifact: MavenArtifact, val dependencies: List<MavenArtifactNode>)
