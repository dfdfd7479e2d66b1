// Stand-in for the IDE's configurable registration bean: the attributes of a configurable's plugin.xml tag.
package com.intellij.openapi.options

import com.intellij.openapi.extensions.Attribute
import com.intellij.openapi.project.Project
import host.Host

open class ConfigurableEP<T : UnnamedConfigurable> {
  @field:Attribute("id") @JvmField var id: String? = null
  @field:Attribute("displayName") @JvmField var displayName: String? = null
  @field:Attribute("parentId") @JvmField var parentId: String? = null
  @field:Attribute("instance") @JvmField var instanceClass: String? = null
  @field:Attribute("implementation") @JvmField var implementationClass: String? = null

  /** Creates the configurable that the tag names, for [project] when its constructor takes one. */
  @Suppress("UNCHECKED_CAST")
  fun createConfigurable(project: Project? = null): T? =
    (instanceClass ?: implementationClass)?.let { Host.instantiate(Host.loadClass(it), project) as T }
}
