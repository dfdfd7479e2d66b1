// Stand-in for the IDE's bean copy of loaded settings: the read-write properties of one bean set on another.
package com.intellij.util.xmlb

object XmlSerializerUtil {
  @JvmStatic
  fun <T : Any> copyBean(from: T, to: T) {
    XmlSerializer.properties(from.javaClass).forEach { it.writeMethod(to, it.readMethod(from)) }
  }
}
