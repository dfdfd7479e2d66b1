/*
 * Pairs a Test Connection button with a status label. A click, or a direct runTest call, runs the
 * supplied test and writes the resulting status text into the label.
 */
package com.intellij.jupyter.py.connections.configurable.ui.test

import com.intellij.jupyter.py.connections.configurable.ui.test.status.TestConnectionStatus
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/** The Test Connection button with the status of the last test beside it. */
class TestConnectionPanelWrapper(private val test: () -> TestConnectionStatus) {
  private val statusLabel = JLabel()

  val mainComponent: JPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
    add(JButton("Test Connection").apply { addActionListener { runTest() } })
    add(statusLabel)
  }

  /**
   * The test runs on the caller's thread, which for the button is the event thread; the status is
   * also returned.
   */
  fun runTest(): TestConnectionStatus = test().also { statusLabel.text = it.text }
}
