// Stand-in for the IDE's plug-in manager: the plug-ins are the plugin.xml files on the classpath and those in the
// folders of the `idea.plugins.path` directory (each with META-INF/plugin.xml); enabling, disabling and installing
// one tells the registered listeners.
package com.intellij.ide.plugins

import host.childElements
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

data class PluginId(val idString: String)

class IdeaPluginDescriptor(
  val pluginId: PluginId,
  val name: String,
  /** Qualified names of the extension points that the plug-in registers extensions for. */
  val extensionPoints: Set<String>,
  var isEnabled: Boolean = true,
)

object PluginManagerCore {
  private val installed = mutableListOf<IdeaPluginDescriptor>()

  val plugins: List<IdeaPluginDescriptor>
    @Synchronized get() {
      if (installed.isEmpty()) {
        PluginManagerCore::class.java.classLoader.getResources("META-INF/plugin.xml").toList()
          .mapNotNullTo(installed) { url -> url.openStream().use { read(it) } }
        System.getProperty("idea.plugins.path")?.let { File(it).listFiles() }.orEmpty().sortedBy { it.name }
          .mapNotNullTo(installed) { dir -> File(dir, "META-INF/plugin.xml").takeIf { it.isFile }?.inputStream()?.use { read(it) } }
      }
      return installed.toList()
    }

  @Synchronized
  internal fun add(descriptor: IdeaPluginDescriptor) { plugins; installed += descriptor }

  @Synchronized
  internal fun remove(descriptor: IdeaPluginDescriptor) { installed.remove(descriptor) }

  /** Reads the id, name and extension point names of a plugin.xml. */
  fun read(stream: java.io.InputStream): IdeaPluginDescriptor? {
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).documentElement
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
    descriptors.forEach { it.isEnabled = enable }
    listeners.forEach { it.stateChanged(descriptors, enable) }
  }
}

object PluginInstaller {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<PluginStateListener>()

  @JvmStatic fun addStateListener(listener: PluginStateListener) { listeners += listener }

  fun install(descriptor: IdeaPluginDescriptor) {
    PluginManagerCore.add(descriptor)
    listeners.forEach { it.install(descriptor) }
  }

  fun uninstall(descriptor: IdeaPluginDescriptor) {
    PluginManagerCore.remove(descriptor)
    listeners.forEach { it.uninstall(descriptor) }
  }
}
