// Stand-in for the IDE's data-sharing consents: none is offered here, so there is nothing to ask.
package com.intellij.ide.gdpr

import javax.swing.JPanel

class Consent(val id: String, val version: String, val name: String, val text: String, val isAccepted: Boolean) {
  fun derive(accepted: Boolean): Consent = Consent(id, version, name, text, accepted)
}

class ConsentOptions private constructor() {
  /** The consent to send usage statistics that the user has not answered yet: none here. */
  val defaultUsageStatsConsent: Consent? get() = null

  companion object {
    private val instance = ConsentOptions()

    @JvmStatic fun getInstance(): ConsentOptions = instance
  }
}

/** The check boxes of consents. */
class ConsentSettingsUi(private val preferencesMode: Boolean) : JPanel() {
  fun reset(consents: List<Consent>) {
    removeAll()
    consents.forEach { add(javax.swing.JCheckBox(it.name, it.isAccepted)) }
  }
}
