// Stand-in for the IDE's extension bean that creates the object of the class it names.
package com.intellij.openapi.extensions

import host.Host

abstract class CustomLoadingExtensionPointBean<T : Any> {
  protected abstract fun getImplementationClassName(): String?

  /** The object of the named class, created on first use. */
  @Suppress("UNCHECKED_CAST")
  val instance: T by lazy { Host.instantiate(Host.loadClass(getImplementationClassName()!!), null) as T }
}
