// Stand-in for the IDE's extension points: the extensions plugin.xml registers under a name, bean extensions included.
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project
import host.Host
import host.Registration
import java.util.concurrent.ConcurrentHashMap

open class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = Extensions.of(name, null) as List<T>
  val extensions: Array<Any> get() = extensionList.toTypedArray<Any>()
  val extensionsIfPointIsRegistered: List<T> get() = extensionList
  fun hasAnyExtensions(): Boolean = extensionList.isNotEmpty()
  /**
   * Swallows every failure without a trace, cancellation included, while the IDE logs each failure
   * and rethrows cancellation.
   */
  fun forEachExtensionSafe(consumer: (T) -> Unit) = extensionList.forEach { runCatching { consumer(it) } }
  /**
   * An exception thrown by predicate propagates here, while the IDE catches and logs it and moves
   * on to the next extension.
   */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull(predicate)
  /**
   * The same holds for processor: its exceptions escape here instead of being logged and skipped.
   */
  fun <R : Any> computeSafeIfAny(processor: (T) -> R?): R? = extensionList.firstNotNullOfOrNull(processor)
  fun <V : T> findExtension(instanceOf: Class<V>): V? = extensionList.filterIsInstance(instanceOf).firstOrNull()
  fun <V : T> findExtensionOrFail(instanceOf: Class<V>): V = findExtension(instanceOf) ?: error("No $instanceOf in $name")
  fun <V : T> findExtensionOrFail(instanceOf: Class<V>, project: Project?): V =
    getExtensionList(project).filterIsInstance(instanceOf).firstOrNull() ?: error("No $instanceOf in $name")
  /**
   * Keeps nothing, so the listener never runs, while the IDE calls it when the point's extensions
   * change.
   */
  fun addChangeListener(listener: Runnable, disposable: com.intellij.openapi.Disposable?) {}

  /** Calls [consumer] for each plug-in that registers an extension here; other plug-ins' classes are not loaded, so the extension passed is the point's name. */
  fun processWithPluginDescriptor(consumer: (Any, com.intellij.ide.plugins.IdeaPluginDescriptor) -> Unit) =
    com.intellij.ide.plugins.PluginManagerCore.plugins.filter { name in it.extendedPoints }.forEach { consumer(name, it) }
  /**
   * Also does nothing, so the listener is dropped.
   */
  fun addExtensionPointListener(scope: kotlinx.coroutines.CoroutineScope, listener: ExtensionPointListener<T>) {}

  @Suppress("UNCHECKED_CAST")
  fun getExtensionList(project: Project?): List<T> = Extensions.of(name, project) as List<T>

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}

class ProjectExtensionPointName<T : Any>(name: String) : ExtensionPointName<T>(name) {
  fun getExtensions(project: Project): List<T> = getExtensionList(project)
}

/** Creates the objects of registered extensions, once per extension point (and project). */
object Extensions {
  private val cache = ConcurrentHashMap<Pair<String, Project?>, List<Any>>()

  fun of(name: String, project: Project?): List<Any> = cache.getOrPut(name to project) {
    Host.registrationsOf(name).mapNotNull { create(it, project) }
  }

  fun create(reg: Registration, project: Project?): Any? {
    val point = Host.extensionPoints[reg.name]
    val beanClass = point?.get("beanClass")
    if (beanClass != null) return fillBean(Host.loadClass(beanClass), reg)
    val className = reg["implementation"] ?: reg["implementationClass"] ?: reg["instance"] ?: reg["serviceImplementation"]
      ?: return reg
    return Host.instantiate(Host.loadClass(className), project)
  }

  /** Sets each field of a bean whose name matches an attribute of the registration. */
  private fun fillBean(clazz: Class<*>, reg: Registration): Any {
    val bean = Host.instantiate(clazz, null)
    var c: Class<*>? = clazz
    while (c != null && c != Any::class.java) {
      for (field in c.declaredFields) {
        val attribute = field.getAnnotation(Attribute::class.java)?.value?.ifEmpty { null } ?: field.name
        val value = reg[attribute] ?: continue
        field.isAccessible = true
        when (field.type) {
          Boolean::class.javaPrimitiveType, java.lang.Boolean::class.java -> field.set(bean, value.toBoolean())
          Int::class.javaPrimitiveType -> field.set(bean, value.toInt())
          String::class.java -> field.set(bean, value)
        }
      }
      c = c.superclass
    }
    return bean
  }
}

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequiredElement(val allowEmpty: Boolean = false)

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Attribute(val value: String = "")

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Tag(val value: String = "")

/** Told when extensions of a point are added or removed (plug-ins here neither load nor unload while running). */
interface ExtensionPointListener<T> {
  fun extensionAdded(extension: T, pluginDescriptor: PluginDescriptor) {}
  fun extensionRemoved(extension: T, pluginDescriptor: PluginDescriptor) {}
}
