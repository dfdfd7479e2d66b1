/*
 * Provides the settings page for a user-configured Jupyter server: its name, URL, authentication
 * type, credentials and proxy choice. Each form field is bound to an AtomicProperty seeded from
 * savedSettings. getConfigFromUI turns those properties into a config, and resetFromConfig writes
 * a config back into them. The test-connection panel and saveSettings both go through
 * verifyConnection, which validates the form and then verifies the config under a modal progress.
 * A successful save replaces savedSettings with the verified config and registers it with
 * JupyterConnectionSettingsManager.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.ide.DataManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterAuthType
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.utils.JupyterUrlUtils
import com.intellij.jupyter.py.connections.configurable.ui.JupyterDiscoveredServerChooser
import com.intellij.jupyter.py.connections.configurable.ui.test.TestConnectionPanelWrapper
import com.intellij.jupyter.py.connections.configurable.ui.test.status.TestConnectionError
import com.intellij.jupyter.py.connections.configurable.ui.test.status.TestConnectionStatus
import com.intellij.jupyter.py.connections.configurable.ui.test.status.TestConnectionSuccessful
import com.intellij.jupyter.py.connections.configured.JupyterConfiguredUtil
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.equalsTo
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.ui.validation.validationErrorFor
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.plus
import com.intellij.ui.dsl.builder.trimmedTextValidation
import com.intellij.util.net.HttpProxyConfigurable

/**
 * savedSettings is mutable because saveSettings replaces it with the verified config, so later
 * isPanelModified checks compare the form against what was last saved.
 */
class JupyterConfiguredServerConfigurable(
  private val project: Project,
  override var savedSettings: JupyterConfiguredServerConfig
) : JupyterServerConfigurable(null) {

  // Creating properties
  private val nameProperty = AtomicProperty(savedSettings.name)
  /**
   * The URI is held as ASCII text for the text field; getConfigFromUI turns it back into a URI
   * through sanitizeUrlForVerifying.
   */
  private val urlProperty = AtomicProperty(savedSettings.uri.toASCIIString())
  private val authTypeProperty = AtomicProperty(savedSettings.authType)
  /**
   * Two fields share this property: the HUB token field and the NOTEBOOK token-or-password field.
   * visibleIf on the auth type shows at most one of them at a time.
   */
  private val tokenProperty = AtomicProperty(savedSettings.token)
  private val passwordProperty = AtomicProperty(savedSettings.password)
  private val usernameProperty = AtomicProperty(savedSettings.username)
  private val useSystemProxy = AtomicProperty(savedSettings.useSystemProxy)

  /**
   * The panel calls verifyAndGetStatus, which also writes a verified config back into the form
   * properties.
   */
  private val testConnectionPanel = TestConnectionPanelWrapper(::verifyAndGetStatus)

  override fun getDisplayName(): String {
    val name = nameProperty.get()
    // A name that is empty or only whitespace shows the localized placeholder title instead.
    return name.ifBlank { JupyterBundle.message("jupyter.server.list.empty.configured.name") }
  }

  override val formPanel: DialogPanel by lazy {
    panel {
      row(JupyterBundle.message("Jupyter.managed.server.settings.name")) {
        // The name is checked twice: on input it must not be blank, and its trimmed text must pass
        // validateWindowsFileName.
        textField()
          .withNonBlackValidator()
          .bindText(nameProperty)
          .align(AlignX.FILL + AlignY.TOP)
          .trimmedTextValidation(validationErrorFor { text -> validateWindowsFileName(text) })
      }.bottomGap(BottomGap.NONE)

      row {
        // Runs local discovery. Choosing a server overwrites the URL, switches to NOTEBOOK auth
        // and may replace the token.
        link(JupyterRemoteBundle.message("Jupyter.server.settings.discover.local.servers.link")) {
          discoverLocalServerAndSetToUI()
        }.align(AlignX.RIGHT)
      }.topGap(TopGap.SMALL)
        .bottomGap(BottomGap.NONE)

      row {
        label(JupyterBundle.message("jupyter.server.url.label"))
          .widthGroup("A")
        textField().align(AlignX.FILL + AlignY.TOP).bindText(urlProperty)
          .trimmedTextValidation(validationErrorFor { url -> JupyterUrlUtils.validateUrl(url)?.message })
          .applyToComponent {
            emptyText.text = JupyterBundle.message("jupyter.server.url.prompt")
          }
          .align(AlignX.FILL)
      }.bottomGap(BottomGap.NONE).topGap(TopGap.NONE)

      row {
        // The empty label shares width group "A" with the URL label, so the comment lines up under
        // the URL field.
        label("")
          .widthGroup("A")
        cell(createComment(JupyterBundle.message("jupyter.server.url.comment")))
          .resizableColumn()
          .align(AlignX.FILL)
      }.topGap(TopGap.NONE).bottomGap(BottomGap.MEDIUM)

      row(JupyterBundle.message("Jupyter.managed.server.settings.server.type")) {
        // Changing the selected auth type toggles the credential rows below through their
        // visibleIf conditions.
        segmentedButton(JupyterAuthType.entries) { text = it.title }.bind(authTypeProperty)
      }

      row(JupyterBundle.message("Jupyter.managed.server.settings.username")) {
        textField().apply {
          component.emptyText.text = JupyterBundle.message("jupyter.server.auth.prompt")
        }.bindText(usernameProperty).align(AlignX.FILL + AlignY.TOP)
      }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.HUB))

      row(JupyterBundle.message("Jupyter.managed.server.settings.password")) {
        passwordField().apply {
          component.emptyText.text = JupyterBundle.message("jupyter.server.auth.prompt")
        }.bindText(passwordProperty).align(AlignX.FILL + AlignY.TOP)
      }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.HUB))

      row(JupyterBundle.message("Jupyter.managed.server.settings.token")) {
        textField().apply {
          component.emptyText.text = JupyterBundle.message("jupyter.server.auth.prompt")
        }.bindText(tokenProperty).align(AlignX.FILL + AlignY.TOP)
      }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.HUB))

      // HUB shows username, password and token. NOTEBOOK shows only this field, and AWS_SAGE_MAKER
      // shows only the comment row below.
      row(JupyterBundle.message("Jupyter.managed.server.settings.tokenOrPassword")) {
        textField().apply {
          component.emptyText.text = JupyterBundle.message("jupyter.server.auth.prompt")
        }.bindText(tokenProperty).align(AlignX.FILL + AlignY.TOP)
      }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.NOTEBOOK))

      row {
        cell(createComment(JupyterBundle.message("jupyter.server.auth.sagemaker.comment")))
          .resizableColumn()
          .align(AlignX.FILL)
      }.visibleIf(authTypeProperty.equalsTo(JupyterAuthType.AWS_SAGE_MAKER))

      row {
        checkBox(JupyterBundle.message("Jupyter.configured.server.settings.use.system.proxy.prefix")).bindSelected(useSystemProxy).gap(RightGap.SMALL)
        link(JupyterBundle.message("Jupyter.configured.server.settings.use.system.proxy.suffix")) {
          // Opens the HTTP proxy page of the surrounding settings dialog, if there is one
          DataManager.getInstance().getDataContextFromFocusAsync().then {
            // When the focused context is not inside a settings dialog, Settings.KEY yields null
            // and the link does nothing.
            Settings.KEY.getData(it!!)?.let { settings ->
              settings.find(HttpProxyConfigurable::class.java)?.let { settings.select(it) }
            }
          }
        }
      }

      row {
        cell(testConnectionPanel.mainComponent).align(AlignX.FILL)
      }.topGap(TopGap.MEDIUM)
    }
  }

  override fun reset() {
    // The base reset runs first, then every bound property is reloaded from savedSettings.
    super.reset()
    resetFromConfig(savedSettings)
  }

  /**
   * getConfigFromUI copies savedSettings, so fields not on the form are equal on both sides. Only
   * form values, including the sanitized URI, can make this true.
   */
  override fun isPanelModified() = savedSettings != getConfigFromUI()

  override fun saveSettings() {
    // Any failure is rethrown as a ConfigurationException with a connection-error title, so the
    // settings dialog reports it. A null result reaches return before the assignment, which leaves
    // savedSettings unchanged and saves nothing.
    savedSettings = try {
      verifyConnection()
    } catch (t: Throwable) {
      throw ConfigurationException(t.message, JupyterRemoteBundle.message("Jupyter.remote.verify.url.connecting.error.title"))
    } ?: return
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(savedSettings)
  }

  /**
   * Never throws: success or failure is turned into a status object for the test panel.
   */
  private fun verifyAndGetStatus(): TestConnectionStatus =
    try {
      val newConfig = verifyConnection()
      if (newConfig != null) {
        // The verified config may differ from what was typed, so the form is refreshed to show it.
        resetFromConfig(newConfig)
      }
      TestConnectionSuccessful()
    } catch (t: Throwable) {
      TestConnectionError(t)
    }

  private fun verifyConnection(): JupyterConfiguredServerConfig? =
    runWithModalProgressBlocking(project, JupyterRemoteBundle.message("Jupyter.remote.verify.url.connecting.progress")) {
      // The first form validation error aborts before the config is built or verified.
      formPanel.validateAll().firstOrNull()?.let { throw ConfigurationException(it.message) }
      val newConfig = getConfigFromUI()
      // May return null; callers treat null as nothing to apply or save.
      JupyterConfiguredUtil.verifyAndGetConfig(newConfig)
    }

  private fun resetFromConfig(serverConfig: JupyterConfiguredServerConfig) {
    nameProperty.set(serverConfig.name)
    urlProperty.set(serverConfig.uri.toASCIIString())
    authTypeProperty.set(serverConfig.authType)
    tokenProperty.set(serverConfig.token)
    passwordProperty.set(serverConfig.password)
    usernameProperty.set(serverConfig.username)
    useSystemProxy.set(serverConfig.useSystemProxy)
  }

  private fun getConfigFromUI(): JupyterConfiguredServerConfig {
    // The URL text is sanitized before it becomes the config's URI.
    val uri = JupyterConfiguredUtil.sanitizeUrlForVerifying(urlProperty.get())
    // copy keeps any fields of savedSettings that the form does not edit.
    return savedSettings.copy(
      name = nameProperty.get(),
      uri = uri,
      authType = authTypeProperty.get(),
      token = tokenProperty.get(),
      password = passwordProperty.get(),
      username = usernameProperty.get(),
      useSystemProxy = useSystemProxy.get()
    )
  }

  private fun discoverLocalServerAndSetToUI() {
    // If the chooser returns null, nothing in the form changes.
    val server = JupyterDiscoveredServerChooser.discoverAndChoose(project, disposable) ?: return
    urlProperty.set(server.uri.toString())
    authTypeProperty.set(JupyterAuthType.NOTEBOOK)
    // The token is overwritten only by a non-null, non-blank discovered token. Otherwise the
    // previously entered token stays.
    server.token?.let { it.takeIf { t -> t.isNotBlank() }?.let { tokenProperty.set(it) } }
  }

  /**
   * Runs on each input change; text made only of whitespace counts as blank.
   */
  private fun Cell<JBTextField>.withNonBlackValidator() =
    validationOnInput {
      if (it.text.isBlank())
        ValidationInfo(JupyterBundle.message("settings.jupyter.should.not.be.empty"))
      else null
    }

  private fun validateWindowsFileName(text: String): String? {
    // Matches any of the characters < > : " / \ | ? *. For example "lab:1" is rejected and "lab 1"
    // passes.
    val forbiddenRegex = Regex("[<>:\"/\\\\|?*]")
    // Blank names are rejected here too, with the same forbidden-characters message.
    return if (text.isBlank() || forbiddenRegex.containsMatchIn(text)) {
      JupyterBundle.message("dialog.message.connection.name.should.not.contain.following.characters")
    }
    else null
  }


}
