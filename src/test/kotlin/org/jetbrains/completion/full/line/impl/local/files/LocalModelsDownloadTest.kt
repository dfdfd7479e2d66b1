/*
 * Clicks the PHP download link on the full line completion settings page and checks the result
 * against a local model host. The host URL and models folder are given through system properties
 * set first. The test stops the first host, so a download must leave the state at available to
 * download. It then starts a new host and expects the model and native server files in the models
 * folder, with PHP listed in models.xml. The properties and the commercial edition flag are reset
 * in finally.
 */
package org.jetbrains.completion.full.line.impl.local.files

import com.intellij.util.PlatformUtils
import com.jetbrains.php.lang.PhpLanguage
import host.SettingsPages
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.SwingUtilities
import modelhost.ModelHostServer
import org.jetbrains.completion.full.line.impl.local.HostApi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LocalModelsDownloadTest {
  /**
   * Flattens a component tree depth-first, each parent before its children.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  @Test
  fun `the download link of a language installs its model and native server from the model host, and a host that is down installs nothing`() {
    val host = ModelHostServer.start(0)
    val models = Files.createTempDirectory("models")
    System.setProperty(HostApi.HOST_KEY, host.url)
    System.setProperty("full.line.models.path", models.toString())
    PlatformUtils.commercialEdition = true
    try {
      // Consent is set to ask before downloading, on the event thread, before any page is built.
      SwingUtilities.invokeAndWait { LocalModelsDownloadConsentManager.getInstance().consentPolicy = DownloadModelConsentPolicy.ASK_BEFORE_DOWNLOAD }
      fun download(): LocalModelsShipmentState {
        val page = SettingsPages.byId(null, "full.line.completion.settings")!!.createComponent()!!
        // Takes the first Download model button after the PHP checkbox in tree order, which is the
        // button for PHP.
        val link = page.all().dropWhile { (it as? JCheckBox)?.text != "PHP" }.filterIsInstance<JButton>().first { it.text == "Download model" }
        SwingUtilities.invokeAndWait { link.doClick() }
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms while the state is DOWNLOADING, for at most 20 seconds, then returns
        // whatever state has been reached.
        while (LocalModelsShipmentState.getState(PhpLanguage.INSTANCE) == LocalModelsShipmentState.DOWNLOADING && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return LocalModelsShipmentState.getState(PhpLanguage.INSTANCE)
      }
      // The first host is stopped before any download, so the click meets a host that is down.
      host.stop()
      assertEquals(LocalModelsShipmentState.AVAILABLE_TO_DOWNLOAD, download())

      // A new host on a fresh free port replaces the stopped one through the same property.
      System.setProperty(HostApi.HOST_KEY, ModelHostServer.start(0).url)
      assertEquals(LocalModelsShipmentState.DOWNLOADED, download())
      // The download unpacks into this folder under the models path.
      val folder = models.resolve("PHP-0.1.40-native-llama-bundle")
      assertTrue(Files.isRegularFile(folder.resolve("model.bin")) && Files.isRegularFile(folder.resolve("native-server-1.0/bin/server")))
      assertTrue("<option value=\"PHP\"/>" in Files.readString(models.resolve("models.xml")))
    }
    finally {
      PlatformUtils.commercialEdition = false
      System.clearProperty(HostApi.HOST_KEY)
      System.clearProperty("full.line.models.path")
    }
  }
}
