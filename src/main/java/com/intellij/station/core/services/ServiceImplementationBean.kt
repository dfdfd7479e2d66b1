package com.intellij.station.core.services

import com.intellij.openapi.extensions.Attribute

/**
 * A registered handler of the station's socket: the endpoint it serves and its class, created once when first asked for.
 */
class ServiceImplementationBean<T : Any> {
  /**
   * Both stay empty until the extension's attributes fill them.
   */
  @Attribute("endpoint")
  var endpoint: String = ""

  @Attribute("implementation")
  var implementation: String = ""

  /**
   * Loaded with this bean's class loader and built by the no-argument constructor, then kept. An
   * unknown class or a missing constructor throws on first access.
   */
  @Suppress("UNCHECKED_CAST")
  val instance: T by lazy { Class.forName(implementation, true, javaClass.classLoader).getDeclaredConstructor().newInstance() as T }
}
