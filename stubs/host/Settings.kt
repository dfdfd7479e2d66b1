// The start's `settings ID` command and the settings pages that the host shows: the configurables that plugin.xml
// registers (applicationConfigurable, projectConfigurable and beans of extension points that extend ConfigurableEP)
// and the host's own inline completion page.
package host

import com.intellij.codeInsight.inline.completion.options.InlineCompletionConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableEP
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.extensions.Extensions

object SettingsPages {
  /** A registered page: its id, display name, parent and how to make it. */
  class Page(val id: String, val displayName: String?, val parentId: String?, val create: (Project?) -> UnnamedConfigurable?)

  fun pages(): List<Page> {
    Host.load()
    val tagged = (Host.registrationsOf("com.intellij.applicationConfigurable") + Host.registrationsOf("com.intellij.projectConfigurable")).map { reg ->
      Page(reg["id"] ?: reg["instance"]!!, reg["displayName"], reg["parentId"]) { project ->
        (reg["instance"] ?: reg["provider"])?.let { Host.instantiate(Host.loadClass(it), project) }
          ?.let { (it as? com.intellij.openapi.options.ConfigurableProvider)?.createConfigurable() ?: it as? UnnamedConfigurable }
      }
    }
    val beans = Host.extensionPoints.filter { (_, ep) ->
      ep["beanClass"]?.let { runCatching { ConfigurableEP::class.java.isAssignableFrom(Host.loadClass(it)) }.getOrDefault(false) } == true
    }.keys.flatMap { name ->
      Extensions.of(name, null).filterIsInstance<ConfigurableEP<*>>().map { bean ->
        Page(bean.id ?: bean.instanceClass!!, bean.displayName, bean.parentId) { project -> bean.createConfigurable(project) }
      }
    }
    return tagged + beans + Page(InlineCompletionConfigurable.ID, "Inline Completion", null) { InlineCompletionConfigurable() }
  }

  fun byId(project: Project?, id: String): UnnamedConfigurable? = pages().firstOrNull { it.id == id }?.create?.invoke(project)

  fun <T : Configurable> byClass(project: Project?, clazz: Class<T>): T? {
    pages().forEach { page -> page.create(project)?.let { if (clazz.isInstance(it)) return clazz.cast(it) } }
    return runCatching { clazz.cast(Host.instantiate(clazz, project)) }.getOrNull()
  }

  /** Shows the page: its name and id, then the fields of its component, after the page was reset and [afterInit] ran. */
  fun show(configurable: UnnamedConfigurable, afterInit: Runnable? = null) {
    val name = (configurable as? Configurable)?.displayName ?: configurable.javaClass.simpleName
    val id = (configurable as? SearchableConfigurable)?.id
    println("Settings: $name${id?.let { " ($it)" } ?: ""}")
    val component = configurable.createComponent()
    configurable.reset()
    afterInit?.run()
    if (component != null) print(describeComponent(component, "  "))
    if (configurable is InlineCompletionConfigurable) {
      pages().filter { it.parentId == InlineCompletionConfigurable.ID }.forEach { child -> child.create(null)?.let { show(it) } }
    }
  }
}

suspend fun settings(project: Project, args: List<String>) {
  if (args.size != 1) throw UsageException("usage: PROJECT_DIR settings ID; pages: ${SettingsPages.pages().joinToString { it.id }}")
  val configurable = SettingsPages.byId(project, args[0])
    ?: throw UsageException("no settings page ${args[0]}; pages: ${SettingsPages.pages().joinToString { it.id }}")
  SettingsPages.show(configurable)
}
