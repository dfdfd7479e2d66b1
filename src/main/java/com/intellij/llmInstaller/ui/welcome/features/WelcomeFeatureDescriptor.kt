/*
 * Describes each feature of the welcome guide as a singleton built from one key and an icon. The
 * key forms the bundle keys of the title and description and the file name of the video. The
 * getters compute their values again on each access, so bundle lookups are not cached.
 */
package com.intellij.llmInstaller.ui.welcome.features

import com.intellij.llmInstaller.LLMIcons
import com.intellij.llmInstaller.LLMInstallerBundle
import javax.swing.Icon

/** The text of a feature's page, as HTML; null when the feature has none. */
class WelcomeFeatureDescription(val asHtml: String?)

/**
 * A feature that the welcome guide presents: its button title and icon, the short video and the description page.
 */
abstract class WelcomeFeatureDescriptor(private val key: String, val icon: Icon) {
  /**
   * For the key code.generation this looks up welcome.feature.code.generation.title.
   */
  val title: String get() = LLMInstallerBundle.message("welcome.feature.$key.title")

  /**
   * The base URL followed by the key and .mp4; for GenerateCommitMessagesDescriptor the file is
   * commit.messages.mp4.
   */
  val videoUrl: String get() = "$VIDEO_BASE_URL$key.mp4"

  /**
   * Wraps the bundle message welcome.feature.<key>.description in a new description object each
   * time.
   */
  val description: WelcomeFeatureDescription get() = WelcomeFeatureDescription(LLMInstallerBundle.message("welcome.feature.$key.description"))

  private companion object {
    const val VIDEO_BASE_URL = "https://resources.example.com/ai/welcome/"
  }
}

/**
 * Each key must have matching title and description entries in the bundle and a video file under
 * the base URL.
 */
object CodeGenerationDescriptor : WelcomeFeatureDescriptor("code.generation", LLMIcons.Login.FeatureCodeBlock)
object WriteDocumentationDescriptor : WelcomeFeatureDescriptor("write.documentation", LLMIcons.Login.FeatureDocs)
object GenerateCommitMessagesDescriptor : WelcomeFeatureDescriptor("commit.messages", LLMIcons.Login.FeatureComment)
object AskAboutCodeDescriptor : WelcomeFeatureDescriptor("ask.about.code", LLMIcons.Login.FeatureContext)
object ExplainRuntimeErrorDescriptor : WelcomeFeatureDescriptor("explain.runtime.error", LLMIcons.Login.FeatureAnswer)
/**
 * The SQL features reuse the general icons: generation uses the code block icon, schema the
 * context icon, insights the answer icon and syntax correction the comment icon.
 */
object SqlGenerateByNLRequestDescriptor : WelcomeFeatureDescriptor("sql.generate", LLMIcons.Login.FeatureCodeBlock)
object SqlAttachSchemaDescriptor : WelcomeFeatureDescriptor("sql.attach.schema", LLMIcons.Login.FeatureContext)
object SqlAskInsightsDescriptor : WelcomeFeatureDescriptor("sql.insights", LLMIcons.Login.FeatureAnswer)
object SqlCorrectSyntaxDescriptor : WelcomeFeatureDescriptor("sql.correct.syntax", LLMIcons.Login.FeatureComment)
