package org.jetbrains.completion.full.line.language.supporters

import com.intellij.openapi.extensions.Attribute
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * A language supporter's registration: the language's id and the supporter's class, created once, also when the
 * class is not public.
 */
class FullLineLanguageSupporterEP {
  /**
   * Empty until the platform fills the attributes from the extension's XML.
   */
  @Attribute("language")
  var language: String = ""

  @Attribute("implementationClass")
  var implementationClass: String = ""

  /**
   * Created once per registration and loaded with this plug-in's class loader, so the class must
   * be visible from it.
   */
  val instance: Any by lazy {
    val constructor = Class.forName(implementationClass, true, FullLineLanguageSupporterEP::class.java.classLoader).getDeclaredConstructor()
    // Lets a non-public no-argument constructor be called.
    constructor.isAccessible = true
    constructor.newInstance()
  }

  companion object {
    val EP_NAME: ExtensionPointName<FullLineLanguageSupporterEP> = ExtensionPointName("org.jetbrains.completion.full.line.supporter")
  }
}
