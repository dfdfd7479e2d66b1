// Stand-in for the IDE's bean serializer: each read-write property of a simple type becomes <option name= value=/>, a bean or a list of them its child.
package com.intellij.util.xmlb

import org.jdom.Element
import java.beans.Introspector
import java.beans.PropertyDescriptor

/** Which properties of a bean are written. */
fun interface SerializationFilter {
  fun accepts(property: String, bean: Any): Boolean
}

/** Writes only the properties whose value differs from the one in [defaults]. */
class SkipDefaultsSerializationFilter(private val defaults: Any) : SerializationFilter {
  override fun accepts(property: String, bean: Any): Boolean =
    XmlSerializer.properties(bean.javaClass).first { it.name == property }.let { it.readMethod(bean) != it.readMethod(defaults) }
}

object XmlSerializer {
  internal fun properties(clazz: Class<*>): List<PropertyDescriptor> =
    Introspector.getBeanInfo(clazz, Any::class.java).propertyDescriptors.filter { it.readMethod != null && it.writeMethod != null }

  @JvmStatic
  fun serialize(bean: Any, filter: SerializationFilter?): Element {
    val element = Element(bean.javaClass.simpleName)
    for (property in properties(bean.javaClass)) {
      if (filter != null && !filter.accepts(property.name, bean)) continue
      val option = Element("option").setAttribute("name", property.name)
      val value = property.readMethod(bean)
      if (isSimple(value)) option.setAttribute("value", value.toString())
      else if (value is List<*>) option.addContent(Element("list").also { list -> value.forEach { list.addContent(item(it!!)) } })
      else if (value != null) option.addContent(serialize(value, null))
      element.addContent(option)
    }
    return element
  }

  private fun isSimple(value: Any?): Boolean = value is Boolean || value is Number || value is String || value is Enum<*>

  private fun item(value: Any): Element = if (isSimple(value)) Element("option").setAttribute("value", value.toString()) else serialize(value, null)

  @JvmStatic
  fun <T> deserialize(element: Element, clazz: Class<T>): T =
    clazz.getDeclaredConstructor().newInstance().also { deserializeInto(it as Any, element) }

  @JvmStatic
  fun deserializeInto(bean: Any, element: Element) {
    val properties = properties(bean.javaClass).associateBy { it.name }
    for (option in element.children.filter { it.name == "option" }) {
      val property = properties[option.getAttributeValue("name")] ?: continue
      val type = property.propertyType
      val child = option.children.firstOrNull()
      if (child != null && child.name == "list") {
        val itemType = (property.readMethod.genericReturnType as java.lang.reflect.ParameterizedType).actualTypeArguments[0]
        val itemClass = ((itemType as? java.lang.reflect.WildcardType)?.upperBounds?.first() ?: itemType) as Class<*>
        property.writeMethod(bean, child.children.mapTo(ArrayList()) { it.getAttributeValue("value") ?: deserialize(it, itemClass) })
        continue
      }
      if (child != null) {
        property.writeMethod(bean, deserialize(child, type))
        continue
      }
      val text = option.getAttributeValue("value") ?: continue
      // Only boolean, int, double and enum values are converted here, and any other type, a long
      // for one, is handed the raw text, which the IDE would convert.
      val value: Any = when {
        type == Boolean::class.javaPrimitiveType || type == java.lang.Boolean::class.java -> text.toBoolean()
        type == Int::class.javaPrimitiveType || type == Integer::class.java -> text.toInt()
        type == Double::class.javaPrimitiveType -> text.toDouble()
        type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == text }
        else -> text
      }
      property.writeMethod(bean, value)
    }
  }
}
