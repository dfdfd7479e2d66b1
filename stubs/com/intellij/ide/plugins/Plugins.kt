// Stand-in for the IDE's plug-in manager: the plug-ins are the plugin.xml files on the classpath and those in the
// folders of the `idea.plugins.path` directory (each with META-INF/plugin.xml); enabling, disabling and installing
// one tells the registered listeners.
package com.intellij.ide.plugins

import host.childElements
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

typealias PluginId = com.intellij.openapi.extensions.PluginId

class IdeaPluginDescriptor(
  val pluginId: PluginId,
  val name: String,
  /** Qualified names of the extension points that the plug-in registers extensions for. */
  val extendedPoints: Set<String>,
  var isEnabled: Boolean = true,
) {
  /** The plug-in's version; none is read from plugin.xml here. */
  val version: String? get() = null

  /** Content modules of the plug-in; none are read from plugin.xml here. */
  val contentModules: List<ContentModule> = emptyList()
  /**
   * Always false here; the IDE reports plug-ins shipped with it as bundled.
   */
  val isBundled: Boolean get() = false

  class ContentModule(val moduleName: String, val isLoaded: Boolean)
}

class PluginSet(val allPlugins: List<IdeaPluginDescriptor>)


object PluginManagerCore {
  private val installed = mutableListOf<IdeaPluginDescriptor>()

  val plugins: List<IdeaPluginDescriptor>
    @Synchronized get() {
      if (installed.isEmpty()) {
        PluginManagerCore::class.java.classLoader.getResources("META-INF/plugin.xml").toList()
          .mapNotNullTo(installed) { url -> url.openStream().use { read(it) } }
        System.getProperty("idea.plugins.path")?.let { File(it).listFiles() }.orEmpty().sortedBy { it.name }
          .mapNotNullTo(installed) { dir -> File(dir, "META-INF/plugin.xml").takeIf { it.isFile }?.inputStream()?.use { read(it) } }
        // Plug-ins the user turned off: `-Didea.disabled.plugins=ID,ID`.
        val disabled = System.getProperty("idea.disabled.plugins").orEmpty().split(',').map { it.trim() }
        installed.forEach { if (it.pluginId.idString in disabled) it.isEnabled = false }
      }
      return installed.toList()
    }

  @JvmStatic fun isLoaded(descriptor: IdeaPluginDescriptor): Boolean = descriptor.isEnabled && descriptor in plugins
  @JvmStatic fun isLoaded(module: IdeaPluginDescriptor.ContentModule): Boolean = module.isLoaded
  @JvmStatic fun getPluginSet(): PluginSet = PluginSet(plugins)

  @Synchronized
  internal fun add(descriptor: IdeaPluginDescriptor) { plugins; installed += descriptor }

  @Synchronized
  internal fun remove(descriptor: IdeaPluginDescriptor) { installed.remove(descriptor) }

  /** Reads the id, name and extension point names of a plugin.xml. */
  fun read(stream: java.io.InputStream): IdeaPluginDescriptor? {
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).documentElement
    // Without <id> this gives null; the IDE falls back to <name> as the id.
    val id = root.childElements().firstOrNull { it.tagName == "id" }?.textContent?.trim() ?: return null
    val name = root.childElements().firstOrNull { it.tagName == "name" }?.textContent?.trim() ?: id
    val eps = root.childElements().filter { it.tagName == "extensions" }.flatMap { ext ->
      val ns = ext.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
      ext.childElements().map { "$ns.${it.tagName}" }
    }.toSet()
    return IdeaPluginDescriptor(PluginId(id), name, eps)
  }
}

fun interface PluginEnableStateChangedListener {
  fun stateChanged(pluginDescriptors: List<IdeaPluginDescriptor>, enable: Boolean)
}

interface PluginStateListener {
  fun install(descriptor: IdeaPluginDescriptor)
  fun uninstall(descriptor: IdeaPluginDescriptor) {}
}

object DynamicPluginEnabler {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<PluginEnableStateChangedListener>()

  @JvmStatic fun addPluginStateChangedListener(listener: PluginEnableStateChangedListener) { listeners += listener }

  fun enable(descriptors: List<IdeaPluginDescriptor>) = setEnabled(descriptors, true)

  fun disable(descriptors: List<IdeaPluginDescriptor>) = setEnabled(descriptors, false)

  private fun setEnabled(descriptors: List<IdeaPluginDescriptor>, enable: Boolean) {
    // Nothing is saved here; the IDE persists the disabled list.
    descriptors.forEach { it.isEnabled = enable; println("[plugins] ${it.name} ${if (enable) "enabled" else "disabled"}") }
    listeners.forEach { it.stateChanged(descriptors, enable) }
  }
}

/** Finds installed plug-ins by id. */
class PluginManager private constructor() {
  fun findEnabledPlugin(id: PluginId): IdeaPluginDescriptor? = PluginManagerCore.plugins.firstOrNull { it.pluginId == id && it.isEnabled }

  companion object {
    private val instance = PluginManager()
    @JvmStatic fun getInstance(): PluginManager = instance
    @JvmStatic fun isPluginInstalled(id: PluginId): Boolean = PluginManagerCore.plugins.any { it.pluginId == id }
  }
}

/** Loading and unloading plug-ins while the IDE runs: every plug-in here loads without a restart. */
object DynamicPlugins {
  @JvmStatic fun allowLoadUnloadWithoutRestart(descriptor: IdeaPluginDescriptor): Boolean = true
  /** Whether the plug-in only changes the UI; the descriptors read here do not say, so none does. */
  @JvmStatic fun isUIOnlyDynamicPlugin(descriptor: IdeaPluginDescriptor): Boolean = false
}

object PluginInstaller {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<PluginStateListener>()

  @JvmStatic fun addStateListener(listener: PluginStateListener) { listeners += listener }

  fun install(descriptor: IdeaPluginDescriptor) {
    PluginManagerCore.add(descriptor)
    listeners.forEach { it.install(descriptor) }
  }

  /**
   * Unpacks a plug-in archive (a zip of one folder with META-INF/plugin.xml) into the plug-ins folder
   * (`-Didea.plugins.path`, a new temporary folder when it is not set) and installs it.
   */
  @JvmStatic fun installAndLoadDynamicPlugin(archive: java.nio.file.Path): IdeaPluginDescriptor {
    val pluginsDir = File(System.getProperty("idea.plugins.path") ?: java.nio.file.Files.createTempDirectory("plugins").toString()
      .also { System.setProperty("idea.plugins.path", it) })
    java.util.zip.ZipInputStream(java.nio.file.Files.newInputStream(archive)).use { zip ->
      generateSequence { zip.nextEntry }.forEach { entry ->
        val target = File(pluginsDir, entry.name).canonicalFile
        require(target.path.startsWith(pluginsDir.canonicalPath)) { "Entry outside the plug-ins folder: ${entry.name}" }
        if (entry.isDirectory) target.mkdirs() else { target.parentFile.mkdirs(); target.outputStream().use { zip.copyTo(it) } }
      }
    }
    val descriptor = pluginsDir.listFiles().orEmpty().map { File(it, "META-INF/plugin.xml") }.filter { it.isFile }
      .mapNotNull { file -> file.inputStream().use { read(it) } }
      .firstOrNull { candidate -> PluginManagerCore.plugins.none { it.pluginId == candidate.pluginId } }
      ?: throw java.io.IOException("The archive holds no new plug-in")
    install(descriptor)
    return descriptor
  }

  private fun read(stream: java.io.InputStream) = PluginManagerCore.read(stream)

  fun uninstall(descriptor: IdeaPluginDescriptor) {
    // Only drops it from the list; the files stay, unlike an IDE uninstall.
    PluginManagerCore.remove(descriptor)
    listeners.forEach { it.uninstall(descriptor) }
  }
}
