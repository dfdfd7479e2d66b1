// Stand-in for the IDE's external build system ids.
package com.intellij.openapi.externalSystem.model

data class ProjectSystemId(val id: String)
