// Stand-in for the IDE host: reads plugin.xml and keeps the services, extensions, listeners and registry keys it registers.
package host

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

/** One registration read from plugin.xml: its tag, namespace and attributes. */
class Registration(val ns: String, val tag: String, val attributes: Map<String, String>, val element: Element) {
  val name: String get() = "$ns.$tag"
  operator fun get(key: String): String? = attributes[key]
}

object Host {
  val registrations = mutableListOf<Registration>()
  /** Declared extension point name to its bean class or interface. */
  val extensionPoints = mutableMapOf<String, Registration>()
  val actions = mutableListOf<Element>()
  val registryDefaults = mutableMapOf<String, String>()
  private var loaded = false

  val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  @Synchronized
  fun load() {
    if (loaded) return
    loaded = true
    val loader = Host::class.java.classLoader
    // Every plugin.xml on the class path goes into one registry and loads through one class
    // loader, where the IDE gives each plugin its own.
    loader.getResources("META-INF/plugin.xml").toList().forEach { url -> url.openStream().use { read(parse(it).documentElement) } }
  }

  private fun parse(stream: java.io.InputStream) =
    DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true; isXIncludeAware = false }.newDocumentBuilder().parse(stream)

  private fun read(root: Element) {
    for (child in root.childElements()) {
      when (child.localName ?: child.tagName) {
        "include" -> {
          val href = child.getAttribute("href").removePrefix("/")
          Host::class.java.classLoader.getResourceAsStream(href)?.use { read(parse(it).documentElement) }
        }
        "extensions" -> {
          val ns = child.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
          for (ext in child.childElements()) {
            val reg = Registration(ns, ext.tagName, ext.attributeMap(), ext)
            registrations += reg
            if (reg.name == "com.intellij.registryKey") registryDefaults[reg["key"]!!] = reg["defaultValue"] ?: ""
          }
        }
        "extensionPoints" -> for (ep in child.childElements()) {
          val qualified = ep.getAttribute("qualifiedName").ifEmpty {
            val id = (root.childElements().firstOrNull { it.tagName == "id" }?.textContent ?: "com.intellij")
            "$id.${ep.getAttribute("name")}"
          }
          extensionPoints[qualified] = Registration("", "extensionPoint", ep.attributeMap(), ep)
        }
        "applicationListeners", "projectListeners" -> for (l in child.childElements()) {
          registrations += Registration("listeners", child.tagName, l.attributeMap(), l)
        }
        "actions" -> collectActions(child)
      }
    }
  }

  private fun collectActions(element: Element) {
    for (child in element.childElements()) {
      if (child.tagName == "action" || child.tagName == "group") actions += child
      if (child.tagName == "group") collectActions(child)
    }
  }

  /** The extensions of [epName] in plugin.xml's order, those marked `order="first"` ahead of the others. */
  fun registrationsOf(epName: String): List<Registration> {
    load()
    // Only order="first" is honoured here; the IDE also sorts by "last", "before ID" and "after
    // ID", which this leaves in file order.
    return registrations.filter { it.name == epName }.sortedBy { if (it["order"]?.trim()?.startsWith("first") == true) 0 else 1 }
  }

  fun loadClass(name: String): Class<*> = Class.forName(name, true, Host::class.java.classLoader)

  /** Creates a registered class with one of the constructors the host supports. */
  fun instantiate(clazz: Class<*>, project: Project?, scope: CoroutineScope = appScope): Any {
    clazz.kotlin.objectInstance?.let { return it }
    val constructors = clazz.declaredConstructors.sortedByDescending { it.parameterCount }
    for (c in constructors) {
      val types = c.parameterTypes
      val args: Array<Any?> = types.map { t ->
        when {
          Project::class.java.isAssignableFrom(t) -> project ?: return@map NoArg
          CoroutineScope::class.java.isAssignableFrom(t) -> scope
          else -> NoArg
        }
      }.toTypedArray()
      if (args.any { it === NoArg }) continue
      c.isAccessible = true
      return c.newInstance(*args)
    }
    error("No supported constructor in ${clazz.name}")
  }

  private object NoArg

  private val containers = java.util.concurrent.CopyOnWriteArrayList<ServiceContainer>()

  /** The coroutines running in the services' scopes and their child scopes (a scope's own job never ends by itself). */
  fun runningWork(): Set<Job> {
    fun coroutines(job: Job): Sequence<Job> = job.children.flatMap { if (it is CompletableJob) coroutines(it) else sequenceOf(it) + coroutines(it) }
    return containers.flatMap { container -> container.scope.coroutineContext[Job]?.let { coroutines(it).toList() }.orEmpty() }.toSet()
  }

  /**
   * Waits until the coroutines that services started have finished, and those that these start in turn. Those in [before],
   * taken with [runningWork] before a step, are not the step's work: loops that live as long as the application or a window.
   */
  suspend fun awaitBackgroundWork(before: Set<Job> = emptySet()) {
    while (true) {
      val work = runningWork() - before
      if (work.isEmpty()) return
      work.forEach { it.join() }
    }
  }

  /** Services of the application (project == null) or of one project. */
  class ServiceContainer(private val project: Project?) {
    private val services = ConcurrentHashMap<Class<*>, Any>()
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init { containers += this }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(clazz: Class<T>, create: Boolean = true): T? {
      services[clazz]?.let { return it as T }
      if (!create) return null
      synchronized(this) {
        services[clazz]?.let { return it as T }
        val tag = if (project == null) "com.intellij.applicationService" else "com.intellij.projectService"
        val reg = registrationsOf(tag).firstOrNull { (it["serviceInterface"] ?: it["serviceImplementation"]) == clazz.name }
        val impl = when {
          reg != null -> loadClass(reg["serviceImplementation"]!!)
          clazz.isInterface || java.lang.reflect.Modifier.isAbstract(clazz.modifiers) -> return null
          else -> clazz
        }
        val instance = instantiate(impl, project, scope)
        services[clazz] = instance
        // Stored state is never read here: every persistent service starts with noStateLoaded,
        // where the IDE calls loadState when saved state exists.
        if (instance is com.intellij.openapi.components.PersistentStateComponent<*>) instance.noStateLoaded()
        if (instance is Disposable) Disposer.register(project ?: com.intellij.openapi.application.ApplicationManager.getApplication(), instance)
        return instance as T
      }
    }
  }
}

fun Element.childElements(): List<Element> {
  val nodes = childNodes
  return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
}

fun Element.attributeMap(): Map<String, String> =
  (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
