/*
 * Builds a settings page that lists Jupyter server configurations on the left of a splitter and
 * shows the selected entry's own editor in a card panel on the right. Changes are staged rather
 * than saved at once: each entry's configurable holds its own edits, while two lists track entries
 * added or deleted since the last reset or apply. apply() pushes every entry's edits and then
 * removes deleted configs from the settings manager. reset() rebuilds the list from the settings
 * manager, keeping managed servers before configured ones, and disposeUIResources() records the
 * selection and tears everything down.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterBundle.message
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.premium.JupyterLicence
import com.intellij.jupyter.py.connections.configurable.ui.JupyterSettingRender
import com.intellij.jupyter.py.connections.configured.JupyterConfiguredUtil
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.ui.Splitter
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.CollectionListModel
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBList
import java.awt.CardLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ListSelectionModel.SINGLE_SELECTION
import kotlin.math.min

class JupyterServersConfigurable(private val project: Project) : SearchableConfigurable, Configurable.NoScroll {

  private val jupyterSettings = JupyterConnectionSettingsManager.getInstance()
  private val configurableModels = CollectionListModel<JupyterServerConfigurable>()
  /**
   * Entries deleted from the list that had already been saved; their saved settings are removed
   * from the settings manager only in apply().
   */
  private val removedConfigurable = mutableListOf<JupyterServerConfigurable>()
  /**
   * Entries created since the last reset or apply; deleting one of these just drops it from here
   * instead of queuing a removal.
   */
  private val addedConfigurable = mutableListOf<JupyterServerConfigurable>()

  override fun getDisplayName(): String {
    return JupyterBundle.message("settings.jupyter.servers.configurable.name")
  }

  override fun getHelpTopic(): String {
    return "tool_window.jupyter_server_log"
  }

  override fun getId(): String {
    return javaClass.name
  }

  override fun isModified(): Boolean {
    // Any pending addition or deletion counts as a change even when no entry's editor was touched.
    if (addedConfigurable.isNotEmpty() || removedConfigurable.isNotEmpty()) return true
    return configurableModels.items.any { it.isModified }
  }

  @Throws(ConfigurationException::class)
  override fun apply() {
    // Each remaining entry applies its own edits first, then deleted configs are removed, and both
    // staging lists are emptied so isModified() reports false again.
    isCanceled = false
    for (configurableProvider in configurableModels.items) {
      configurableProvider.apply()
    }
    for (it in removedConfigurable) {
      jupyterSettings.removeConfig(project, it.savedSettings)
    }
    removedConfigurable.clear()
    addedConfigurable.clear()
  }

  /**
   * Set to true by cancel() and back to false by apply(); only this class can change it.
   */
  var isCanceled: Boolean = false
    private set

  override fun cancel() {
    isCanceled = true
    super<SearchableConfigurable>.cancel()
  }

  /**
   * Filled in disposeUIResources() from the selected entry's saved id, or null when nothing was
   * selected.
   */
  var lastSelectedConfigId: String? = null
    private set

  fun selectConfig(configId: String?) {
    // Does nothing when no entry has this id; otherwise the entry is selected and the list scrolls
    // to it.
    val configurable = configurableModels.items.find { it.savedSettings.id == configId } ?: return
    configurableList.setSelectedValue(configurable, true)
  }

  fun createNewConfigured() {
    val alreadyRegisteredNames = configurableModels.items.map { it.displayName }
    // The name is made unique against every entry in the list, including entries that are not yet
    // saved.
    val newName = JupyterConfiguredUtil.generateUniqueName(JupyterConfiguredServerConfig.CONNECTION_NAME, alreadyRegisteredNames)
    val newConfig = JupyterConfiguredServerConfig.new(name = newName)
    val newConfigurable = JupyterConfiguredServerConfigurable(project, newConfig)
    internalAddAction(newConfigurable)
  }

  override fun reset() {
    // Captured before the model is replaced, so the same server can be selected again afterwards.
    val prevSelected = configurableList.selectedValue?.savedSettings?.id
    removedConfigurable.clear()
    addedConfigurable.clear()
    // Managed servers first, then the configured ones
    val configs = jupyterSettings.getAll().sortedWith(
      compareBy<JupyterServerConfig> { it !is JupyterManagedServerConfig }.thenBy { it.id }
    )
    val configurables = configs.map {
      when (it) {
        is JupyterConfiguredServerConfig -> JupyterConfiguredServerConfigurable(project, it)
        is JupyterManagedServerConfig -> JupyterManagedServerConfigurable(project, it)
      }
    }
    configurableModels.replaceAll(configurables)
    // Each new configurable loads its editor values from its config.
    configurableModels.items.forEach { it.reset() }
    val restoredSelectedIndex = configurables.indexOfFirst { it.savedSettings.id == prevSelected }
    // Falls back to the first entry when the previously selected id is gone, e.g. when it was
    // deleted elsewhere (indexOfFirst gives -1, so index 0 is used).
    configurableList.selectedIndex = if (restoredSelectedIndex >= 0) restoredSelectedIndex else 0
    // The postponed action runs only after the list is filled, and it is cleared so a later reset
    // does not repeat it.
    postponedActionAfterInit?.invoke()
    postponedActionAfterInit = null
  }

  override fun disposeUIResources() {
    // Read before the entries are disposed and removed below.
    lastSelectedConfigId = configurableList.selectedValue?.savedSettings?.id
    for (configurableProvider in configurableModels.items) {
      configurableProvider.disposeUIResources()
    }
    configurableModels.removeAll()
    removedConfigurable.clear()
    addedConfigurable.clear()
  }

  /**
   * Built over the shared model, so every add, remove or replaceAll on configurableModels shows up
   * in the list directly.
   */
  private val configurableList = JBList(configurableModels)

  override fun createComponent(): JComponent? {
    configurableList.selectionMode = SINGLE_SELECTION
    configurableList.setCellRenderer(JupyterSettingRender.createRenderer())
    val toolbarDecorator = decorateModuleList(configurableList)
    val splitter = Splitter(false, 0.35f)
    splitter.firstComponent = toolbarDecorator
    val cardPanel = JPanel(CardLayout())
    splitter.secondComponent = cardPanel
    // Every selection change rebuilds the right-hand panel from the selected entry, or shows the
    // empty placeholder when the selection is null.
    configurableList.addListSelectionListener {
      showConfigConfigurable(cardPanel, configurableList.selectedValue)
    }
    // Selects the first entry and shows its editor when the list already has items.
    if (configurableList.itemsCount > 0) {
      configurableList.selectedIndex = 0
      showConfigConfigurable(cardPanel, configurableModels.getElementAt(0))
    }
    return splitter
  }

  private var postponedActionAfterInit: (() -> Unit)? = null
  /**
   * The stored action is run once, at the end of the next reset().
   */
  fun setPostponedAction(action: (() -> Unit)?) {
    postponedActionAfterInit = action
  }

  private fun decorateModuleList(configsList: JBList<JupyterServerConfigurable>): JPanel {
    val decorator = ToolbarDecorator.createDecorator(configsList)
    val addConfiguredAction = DumbAwareAction.create(message("jupyter.server.list.add.server.configured")) {
      createNewConfigured()
    }
    val addManagedAction = DumbAwareAction.create(message("jupyter.server.list.add.server.managed")) {
      val alreadyRegisteredNames = configurableModels.items.map { it.displayName }
      val newName = JupyterConfiguredUtil.generateUniqueName(JupyterManagedServerConfig.CONNECTION_NAME, alreadyRegisteredNames)
      val newConfig = JupyterManagedServerConfig.new(newName)
      val newConfigurable = JupyterManagedServerConfigurable(project, newConfig)
      internalAddAction(newConfigurable)
    }
    val actionGroup = if (JupyterLicence.isPaidVersion()) {
      DefaultActionGroup(addManagedAction, addConfiguredAction)
    } else {
      DefaultActionGroup(addManagedAction)
    }
    // Only the paid licence gets the add popup and the remove button; otherwise both toolbar
    // actions are cleared.
    if (JupyterLicence.isPaidVersion()) {
      decorator
        .setAddActionName(message("jupyter.server.list.add.server"))
        .setAddAction {
          JBPopupFactory.getInstance()
            .createActionGroupPopup(message("jupyter.server.list.add.server"),
                                    actionGroup,
                                    it.dataContext,
                                    JBPopupFactory.ActionSelectionAid.NUMBERING,
                                    false
            )
            .show(it.preferredPopupPoint)
        }
        .setRemoveActionName(message("jupyter.server.list.remove.configured.server"))
        .setRemoveAction {
          val selectedIndex = configsList.selectedIndex
          // With nothing selected, the remove action does nothing.
          val selectedValue = configsList.selectedValue ?: return@setRemoveAction

          // The last managed server cannot be removed
          val isSingleManagedServer =
            selectedValue is JupyterManagedServerConfigurable && configurableModels.items.count { it is JupyterManagedServerConfigurable } <= 1
          // Example: with two managed entries and one configured entry, either managed entry can
          // be removed; the managed entry that remains cannot.
          if (!isSingleManagedServer) {
            configurableModels.remove(selectedValue)
            selectedValue.disposeUIResources()
            // An entry added since the last apply is simply forgotten; an entry that was already
            // saved is queued so apply() removes it from the settings.
            if (addedConfigurable.contains(selectedValue)) {
              addedConfigurable.remove(selectedValue)
            }
            else {
              removedConfigurable.add(selectedValue)
            }
            // Keeps the selection at the same position, clamped to the new last item; e.g.
            // removing index 2 of three entries selects index 1.
            configurableList.selectedIndex = min(selectedIndex, configurableList.itemsCount - 1)
          }
        }
        .setRemoveActionUpdater {
          // The remove button is enabled only while an entry is selected.
          configsList.selectedValue != null
        }
    }
    else {
      decorator
        .setRemoveAction(null)
        .setAddAction(null)
    }
    // Up and down actions are disabled because the order is fixed by server kind.
    return decorator.disableUpDownActions().createPanel()
  }

  private fun internalAddAction(configurable: JupyterServerConfigurable) {
    // Marked as freshly created and reset so its editor starts from the new config's values.
    configurable.isFreshCreated = true
    configurable.reset()
    // Managed servers are kept before the configured ones
    val insertIndex = when (configurable) {
      is JupyterManagedServerConfigurable -> configurableModels.items.indexOfLast { it is JupyterManagedServerConfigurable } + 1
      is JupyterConfiguredServerConfigurable -> configurableModels.size
    }
    // Example: with items [managed, managed, configured], a new managed entry goes to index 2.
    // With no managed entries, indexOfLast gives -1, so the new entry goes to index 0. Configured
    // entries are appended at the end.
    configurableModels.add(insertIndex, configurable)
    // Selecting the new entry triggers the selection listener, which shows its editor.
    configurableList.selectedIndex = configurableModels.items.indexOf(configurable)
    // Recorded as added so that removing it before apply does not queue a deletion from the
    // settings.
    addedConfigurable.add(configurable)
  }

  private fun showConfigConfigurable(cardPanel: JPanel, configPanel: JupyterServerConfigurable?) {
    // The panel holds one card at a time, so the previous editor is dropped before the new one is
    // added.
    cardPanel.removeAll()
    val component = configPanel?.createComponent() ?: createEmptyComponent()
    cardPanel.add(component)
    val layout = cardPanel.layout as CardLayout
    layout.show(cardPanel, configPanel?.displayName)
    cardPanel.revalidate()
    cardPanel.repaint()
  }

  private fun createEmptyComponent(): SimpleToolWindowPanel {
    val comp = SimpleToolWindowPanel(false)
    // Placeholder text shown when no server entry is selected.
    comp.emptyText.setText(message("jupyter.server.list.empty"))
    return comp
  }
}
