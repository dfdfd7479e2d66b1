// Stand-in for the IDE's settings page providers: a page registered with provider= is what createConfigurable makes, or none.
package com.intellij.openapi.options

abstract class ConfigurableProvider {
  abstract fun createConfigurable(): Configurable?
}
