// Stand-in for the IDE's UI helpers of the application: consents are not kept here.
package com.intellij.ui

import com.intellij.ide.gdpr.Consent

object AppUIUtil {
  @JvmStatic fun saveConsents(consents: List<Consent>) {}
}
