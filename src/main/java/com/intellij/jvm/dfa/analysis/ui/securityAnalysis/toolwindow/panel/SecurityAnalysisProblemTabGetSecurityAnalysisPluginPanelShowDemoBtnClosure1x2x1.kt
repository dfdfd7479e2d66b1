/*
 * Applies each emitted Boolean to the given button: true enables it with no tooltip, false
 * disables it and shows the tab's disabled-analysis tooltip.
 */
package com.intellij.jvm.dfa.analysis.ui.securityAnalysis.toolwindow.panel

import javax.swing.JButton

import kotlinx.coroutines.flow.FlowCollector

internal class SecurityAnalysisProblemTabGetSecurityAnalysisPluginPanelShowDemoBtnClosure1x2x1(private val button: JButton, private val tab: SecurityAnalysisProblemTab) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    button.isEnabled = value
    button.toolTipText = if (value) null else tab.getDisabledAnalysisTooltipText()
  }
}
