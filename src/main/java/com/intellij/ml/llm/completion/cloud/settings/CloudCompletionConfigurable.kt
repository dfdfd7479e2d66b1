/*
 * Builds the settings page for cloud inline completion, with every option bound to stored
 * settings. createSwitchableContent first checks for a third-party completion conflict: with a
 * conflict it shows only a disabled checkbox, otherwise it builds the enable checkbox, language
 * list, universal-completion options, policy combo and indicator checkbox. Those rows are shown
 * only while the user is authenticated, and an activation row is shown instead when not. The
 * enable checkbox's live selection gates the dependent rows, and the returned predicate gates the
 * rest of the page.
 */
package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.icons.AllIcons
import com.intellij.lang.IdeLanguageCustomization
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionConfigurableBase
import com.intellij.ml.inline.completion.impl.thirdparty.MLCompletionThirdPartyConflictSupport
import com.intellij.ml.llm.completion.cloud.CloudCompletionBundle
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.impl.CloudCompletionAuthImpl
import com.intellij.ml.llm.completion.impl.CloudCompletionSettingsImpl
import com.intellij.ml.llm.completion.impl.CloudCompletionUtilsImpl
import com.intellij.openapi.components.service
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.toNullableProperty
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.and
import com.intellij.ui.layout.not
import kotlinx.coroutines.CoroutineScope

/**
 * The scope is used only to build the authentication-state predicate.
 */
internal class CloudCompletionConfigurable(private val scope: CoroutineScope) : MLCompletionConfigurableBase() {
  /**
   * Resolves the service on every access rather than caching it.
   */
  private val settings: CloudCompletionSettings get() = service()

  override fun getDisplayName() = CloudCompletionBundle.message("cloud.completion.configurable.name", CloudCompletionUtilsImpl.getPluginName())
  override fun getHelpTopic() = "ai.completion.settings"
  override fun getId() = helpTopic

  override fun Panel.createSwitchableContent(): ComponentPredicate {
    val panel = this
    // Registered on the panel before the conflict check, so it applies in both branches.
    CloudCompletionSettingsImpl.listenToCompletionDisabled(panel)

    if (!MLCompletionThirdPartyConflictSupport.getInstance().conflictExists()) {
      val authStatePredicate = CloudCompletionAuthImpl.isAuthenticatedPredicate(scope)
      // Assigned inside the first row's builder, which runs immediately; the later enabledIf calls
      // read it, so moving those rows above that one would throw
      // UninitializedPropertyAccessException.
      lateinit var completionEnabled: ComponentPredicate

      panel.row {
        // selected follows the checkbox as the user toggles it, not the saved value, so dependent
        // rows enable before Apply.
        completionEnabled = baseEnableCompletionCheckBox(this)
          .bindSelected(settings.isEnabled)
          .comment(CloudCompletionBundle.message("cloud.completion.enabled.comment", CloudCompletionUtilsImpl.getPluginName())) { CloudCompletionSettingsImpl.navigateToLLMConfigurable() }
          .selected
      }.visibleIf(authStatePredicate)

      panel.indent {
        displayLanguages(this)
        universalCompletionSettings(this)
      }.enabledIf(completionEnabled).visibleIf(authStatePredicate)

      panel.indent {
        row {
          label(CloudCompletionBundle.message("cloud.completion.policy.label"))
          // The policy is read from the state through getInstance; toNullableProperty adapts the
          // non-null property to the nullable binding that bindItem expects.
          baseCompletionFrequencyMode(this)
            .bindItem(CloudCompletionSettings.getInstance().state::policy.toNullableProperty())
        }
        row {
          comment(CloudCompletionBundle.message("cloud.completion.policy.comment"))
        }
      }.enabledIf(completionEnabled).visibleIf(authStatePredicate)

      panel.row {
        baseCompletionIndicatorCheckBox(this)
          .bindSelected(CloudCompletionConfigurableCreateSwitchableContentClosure5x1(settings.state))
      }.enabledIf(completionEnabled).visibleIf(authStatePredicate)

      // Its visibility is the inverse of the authenticated rows, so only one of the two enable
      // checkboxes is ever visible.
      activationSettings(panel).visibleIf(authStatePredicate.not())

      // The page content is active only when the box is ticked and the user is authenticated;
      // ticked but signed out yields false.
      return completionEnabled.and(authStatePredicate)
    }
    else {
      // With a conflict the checkbox is forced unchecked and disabled, and FALSE keeps the
      // dependent content inactive.
      panel.row {
        baseEnableCompletionCheckBox(this).selected(false).enabled(false)
      }
      return ComponentPredicate.FALSE
    }
  }

  private fun displayLanguages(panel: Panel) {
    // Kits marked experimental or hidden are dropped, and so is any kit whose displayName throws
    // or returns null; one checkbox per remaining kit is bound to its own languageSettings.
    CloudCompletionLanguageKit.all()
      .filter { !it.isExperimental }
      .filter { !it.hideInSettings }
      // kits whose display name cannot be resolved are skipped
      .filter { kotlin.runCatching { it.displayName }.getOrNull() != null }
      .sortedWith(langKitComparator())
      .forEach { langKit ->
        panel.row {
          checkBox(langKit.displayName)
            .bindSelected(CloudCompletionConfigurableDisplayLanguagesClosure4x1x1(langKit.languageSettings),
                          CloudCompletionConfigurableDisplayLanguagesClosure4x1x2(langKit.languageSettings))
        }
      }
  }

  /**
   * The primary IDE languages are read once here, when the comparator is built, and passed into
   * it.
   */
  private fun langKitComparator(): Comparator<CloudCompletionLanguageKit> {
    val primaryLangs = IdeLanguageCustomization.getInstance().primaryIdeLanguages
    return CloudCompletionConfigurableLangKitComparatorInlinedCompareByClosure(primaryLangs)
  }

  private fun universalCompletionSettings(panel: Panel) {
    lateinit var universalCompletionSelected: ComponentPredicate
    panel.row {
      // This predicate drives visibility of the excluded-extensions field below, so that field
      // disappears when universal completion is unticked.
      universalCompletionSelected = checkBox(CloudCompletionBundle.message("cloud.completion.universal.completion.checkbox"))
        .bindSelected(CloudCompletionConfigurableUniversalCompletionSettingsClosure1x1(CloudCompletionSettingsImpl),
                      CloudCompletionConfigurableUniversalCompletionSettingsClosure1x2(CloudCompletionSettingsImpl))
        .gap(RightGap.SMALL)
        .selected
      icon(AllIcons.General.Beta)
      comment(CloudCompletionBundle.message("cloud.completion.universal.completion.comment"))
    }

    panel.indent {
      row {
        label(CloudCompletionBundle.message("cloud.completion.universal.completion.exclude.files.label"))
        // A null stored value is shown as an empty field; the text is written back through the
        // setter when settings are applied.
        textField()
          .bindText({ CloudCompletionSettingsImpl.ignoredCompletionExtensions ?: "" }, { CloudCompletionSettingsImpl.setIgnoredCompletionExtensions(it) })
          .comment(CloudCompletionBundle.message("cloud.completion.universal.completion.exclude.files.comment"))
          .applyToComponent {
            // The example text appears only while the field is empty and is never saved.
            emptyText.setText(CloudCompletionBundle.message("cloud.completion.universal.completion.exclude.files.example.text"))
          }.gap(RightGap.SMALL)
      }
    }.visibleIf(universalCompletionSelected)
  }

  /**
   * also adds the logo after the checkbox in the same row but returns the checkbox cell, so
   * callers' bindings apply to the checkbox.
   */
  private fun baseEnableCompletionCheckBox(row: Row): Cell<JBCheckBox> = row.checkBox(CloudCompletionBundle.message("settings.checkbox.enable.inline.completion.feature"))
    .gap(RightGap.SMALL)
    .also { row.icon(CloudCompletionUtilsImpl.getPluginLogo16Colored()) }

  /**
   * Offers every policy entry in declaration order, labelled by getDisplayName.
   */
  private fun baseCompletionFrequencyMode(row: Row) = row.comboBox(CloudCompletionPolicy.entries, textListCellRenderer { it?.getDisplayName() })
    .gap(RightGap.SMALL)
    .also { row.icon(CloudCompletionUtilsImpl.getPluginLogo16Colored()) }

  private fun baseCompletionIndicatorCheckBox(row: Row) = row.checkBox(CloudCompletionBundle.message("settings.checkbox.enable.completion.indicator.feature"))
    .gap(RightGap.SMALL)
    .comment(CloudCompletionBundle.message("settings.checkbox.enable.completion.indicator.description"))
    .also {
      // The logo and beta icon follow the checkbox in that order.
      row.icon(CloudCompletionUtilsImpl.getPluginLogo16Colored()).gap(RightGap.SMALL)
      row.icon(AllIcons.General.Beta)
    }

  /**
   * Returns the outer row so the caller can make the whole block visible only when signed out; the
   * checkbox inside is a disabled placeholder beside the activation button.
   */
  private fun activationSettings(panel: Panel) = panel.row {
    panel {
      row {
        baseEnableCompletionCheckBox(this).selected(false).enabled(false)
      }
      indent {
        row {
          CloudCompletionSettingsImpl.activationButton(this)
        }
      }
    }
  }

  /**
   * As a when expression over an enum it must cover every entry, so adding a policy fails
   * compilation until a label is added here.
   */
  private fun CloudCompletionPolicy.getDisplayName() =
    when (this) {
      CloudCompletionPolicy.Creative -> CloudCompletionBundle.message("cloud.completion.policy.creative.name")
      CloudCompletionPolicy.Balanced -> CloudCompletionBundle.message("cloud.completion.policy.balanced.name")
      CloudCompletionPolicy.Focused -> CloudCompletionBundle.message("cloud.completion.policy.focused.name")
    }
}
