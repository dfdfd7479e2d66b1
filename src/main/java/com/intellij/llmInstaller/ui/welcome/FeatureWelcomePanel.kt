/*
 * Builds one welcome page for a single AI assistant feature: a video preview, a title, an HTML
 * description, previous and next buttons, and an install banner when no assistant content
 * extension is registered. The video plays in an embedded JCEF browser. A JS query in its page
 * reports load failures, which flips an observable flag and hides the video row. Clicking the
 * preview pauses it, opens a larger copy in a modal dialog, and resumes the preview when that
 * dialog closes. Two nested wrapper panels size their child from the parent's width, one by a
 * fixed aspect ratio and one by the height of the wrapped HTML.
 */
package com.intellij.llmInstaller.ui.welcome

import com.intellij.icons.AllIcons
import com.intellij.llmInstaller.AIAssistantContentExtension
import com.intellij.llmInstaller.LLMIcons
import com.intellij.llmInstaller.LLMInstallerAIAssistantBranding
import com.intellij.llmInstaller.LLMInstallerBundle
import com.intellij.llmInstaller.ui.welcome.features.WelcomeFeatureDescriptor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.IconLoader
import com.intellij.ui.InlineBanner
import com.intellij.ui.WebAnimationUtils
import com.intellij.ui.components.JBHtmlPane
import com.intellij.ui.components.JBHtmlPaneConfiguration
import com.intellij.ui.components.JBHtmlPaneStyleConfiguration
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.EmptySpacingConfiguration
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.gridLayout.UnscaledGapsY
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.util.width
import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JPanel

import org.jetbrains.annotations.ApiStatus

/**
 * The index is the feature's position in the ordered navigation. It is used to look up
 * neighbouring features and is passed back with each navigation callback.
 */
@ApiStatus.Experimental
internal class FeatureWelcomePanel(
  project: Project,
  private val featureDescriptor: WelcomeFeatureDescriptor,
  private val index: Int,
) : BaseWelcomePanel(project) {
  override fun createContent(): JComponent {
    val panel = panel {
      customizeSpacingConfiguration(EmptySpacingConfiguration()) {
        // Starts true and is set false only by the preview browser's error callback, which hides
        // the whole video row through visibleIf.
        val videoVisible = AtomicBooleanProperty(true)
        val animationComponent = createAnimation(featureDescriptor.videoUrl, videoVisible)
        row {
          // Keeps a 16:9 ratio. For example, a 640 px parent with no insets gives a height of 640
          // / 1.777 ≈ 360 px.
          cell(ScalableWrapper(animationComponent, 16 / 9.0, JBDimension(50, 10))).align(AlignX.FILL)
        }.visibleIf(videoVisible)
        title(featureDescriptor.title)
        // The description row is added only when the descriptor yields HTML.
        featureDescriptor.description.asHtml?.let {
          row {
            cell(EditorPaneWrapper(createDescription(), it)).align(AlignX.FILL)
          }
        }
        row {
          val navigationService = WelcomeFeaturesOrderedNavigationService.getInstance(project)
          // Returns null on the first feature, so no previous button is built there.
          navigationService.getPreviousFeature(index)?.let { (previousFeature, previousFeatureIndex) ->
            button(LLMInstallerBundle.message("welcome.previous.feature.button")) {
              // If no listener is set, clicking the button does nothing.
              onFeatureSelected?.onFeatureSelected(previousFeature, previousFeatureIndex, this@FeatureWelcomePanel::class.java, NavigationType.PREVIOUS)
            }.customize(UnscaledGaps(right = 6))
          }
          navigationService.getNextFeature(index)?.let { (nextFeature, nextFeatureIndex) ->
            button(LLMInstallerBundle.message("welcome.next.feature.button", nextFeature.title)) {
              onFeatureSelected?.onFeatureSelected(nextFeature, nextFeatureIndex, this@FeatureWelcomePanel::class.java, NavigationType.NEXT)
            }
          }
        }.customize(UnscaledGapsY(24))

        // Checked once, when the content is built. An extension registered later does not remove
        // the banner.
        if (AIAssistantContentExtension.EP_NAME.extensionList.firstOrNull() == null) {
          row {
            cell(
              InlineBanner(LLMInstallerBundle.message("welcome.install.plugin.banner.message"))
                .setIcon(null)
                .addAction(LLMInstallerBundle.message("welcome.install.plugin.banner.action", LLMInstallerAIAssistantBranding.Name)) {
                  onInstallPlugin.get()?.run()
                }.apply {
                  showCloseButton(false)
                }).align(AlignX.FILL)
              .customize(UnscaledGaps(left = 12, right = 12))
              .visibleIf(ComponentPredicate.fromObservableProperty(onInstallPlugin.transform { it != null }))
          }.customize(UnscaledGapsY(36))
        }
      }
    }.apply {
      border = JBUI.Borders.empty(20, 20, 22, 20)
    }

    return panel
  }

  override fun getDefaultComponent(): JComponent? = null

  private fun createDescription(): JBHtmlPane {
    val styleConfiguration = JBHtmlPaneStyleConfiguration()
    val paneConfiguration = JBHtmlPaneConfiguration {
      // Lets preformatted text, code and links wrap anywhere instead of forcing the pane wider.
      customStyleSheet("pre {white-space: pre-wrap;} code, pre, a {overflow-wrap: anywhere;}")
      extensions(ExtendableHTMLViewFactory.Extensions.icons(::llmInstallerIconsProvider))
    }
    val pane = JBHtmlPane(styleConfiguration, paneConfiguration).apply {
      isOpaque = false
    }

    return pane
  }

  /**
   * Resolves icon keys in the description HTML. Only keys that begin with the LLMIcons class name
   * are looked up. A missing field yields a stub icon, and any other failure yields null; both
   * cases are logged.
   */
  internal fun llmInstallerIconsProvider(key: String): Icon? {
    val iconClass = LLMIcons::class.java
    if (!key.startsWith(iconClass.name)) {
      return null
    }

    return runCatching { IconLoader.findIcon(key, iconClass) }.getOrElse {
      Logger.getInstance(FeatureWelcomePanel::class.java).warn("Unable to find icon $key", it)

      if (it is NoSuchFieldException) {
        AllIcons.Stub
      }
      else {
        null
      }
    }
  }

  private fun createAnimation(videoUrl: String, isVideoVisible: AtomicBooleanProperty): JComponent {
    val browser = createBrowser(videoUrl) {
      Logger.getInstance(FeatureWelcomePanel::class.java).warn("Unable to load video $videoUrl")
      isVideoVisible.set(false)
    }

    // clicking the small preview pauses it and opens an enlarged copy in a dialog
    browser.browserComponent?.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        // Calls the page's pauseVideo function so the small preview does not keep playing behind
        // the dialog.
        browser.cefBrowser.executeJavaScript("pauseVideo()", browser.cefBrowser.url, 0)

        // Built without an error callback, so a failed load in the dialog never hides the preview
        // row.
        val dialogBrowser = createBrowser(videoUrl)
        val dialogBuilder = DialogBuilder().centerPanel(ScalableWrapper(dialogBrowser.component, 16 / 9.0, JBDimension(800, 450)))
        // Resumes the preview and closes the dialog. It is shared by OK and cancel so that any way
        // of closing restarts playback.
        val play = {
          browser.cefBrowser.executeJavaScript("playVideo()", browser.cefBrowser.url, 0)
          dialogBuilder.dialogWrapper.close(DialogWrapper.OK_EXIT_CODE)
        }
        with (dialogBuilder) {
          setOkOperation { play() }
          setCancelOperation { play() }
          // Leaves a single close button as the dialog's only action.
          removeAllActions()
          addCloseButton()
        }
        // The dialog browser is disposed once show returns, even if it throws.
        try {
          dialogBuilder.show()
        }
        finally {
          dialogBrowser.dispose()
        }
      }
    })
    return browser.component
  }

  private fun createBrowser(videoUrl: String, onVideoError: (() -> Unit)? = null): JBCefBrowser {
    // With wheel events disabled in the browser, scrolling over the video does not get handled by
    // the browser component.
    val browser = JBCefBrowser.createBuilder().setMouseWheelEventEnable(false).build()
    var onVideoErrorInjection: String? = null
    if (onVideoError != null) {
      val jsQuery = JBCefJSQuery.create(browser).also {
        it.addHandler {
          onVideoError()
          null
        }
      }
      // Produces a JS snippet that triggers the handler above. The page receives it as its error
      // hook, and the handler returns no response.
      onVideoErrorInjection = jsQuery.inject(null)
    }
    val videoPage = WebAnimationUtils.createVideoHtmlPageWithUrl(videoUrl, background, onVideoError = onVideoErrorInjection)
    browser.loadHTML(videoPage)
    return browser
  }

  private class EditorPaneWrapper(private val component: JEditorPane, private val htmlText: String) : JPanel(BorderLayout()) {
    init {
      component.text = htmlText
      add(component, BorderLayout.CENTER)
    }

    override fun updateUI() {
      super.updateUI()
      htmlText?.let {
        component.text = htmlText
      }
    }

    override fun getPreferredSize(): Dimension {
      // Falls back to the minimum size until the wrapper has a parent. Otherwise it fixes the pane
      // to the parent's inner width with a very tall height, so the pane's preferred height is the
      // height of its text wrapped at that width.
      val parentWidth = this@EditorPaneWrapper.parent?.width ?: return minimumSize
      val insets = parent.insets
      val editorPaneWidth = parentWidth - insets.width
      this.component.size = Dimension(editorPaneWidth, Short.MAX_VALUE.toInt())
      // The width reported is only the 50 px minimum, so the layout stretches the wrapper
      // horizontally through AlignX.FILL.
      return Dimension(minimumSize.width, this.component.preferredSize.height)
    }

    override fun getMinimumSize(): Dimension {
      return JBDimension(50, 10)
    }
  }

  internal class ScalableWrapper(component: JComponent, private val proportion: Double, @get:JvmName("getMinSize") val minSize: JBDimension) : JPanel(BorderLayout()) {
    init {
      add(component, BorderLayout.CENTER)
    }

    override fun getPreferredSize(): Dimension {
      val parentWidth = parent?.width ?: return minimumSize
      val insets = parent.insets
      // The height is the inner width divided by the ratio. For example, a 900 px parent with 20
      // px of total horizontal insets gives 880 / 1.777 ≈ 495.
      val height = (parentWidth - insets.width) / proportion
      return Dimension(minimumSize.width, height.toInt())
    }

    /**
     * Also used as the preferred size while there is no parent.
     */
    override fun getMinimumSize(): Dimension {
      return minSize
    }
  }
}
