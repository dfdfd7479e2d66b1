// Stand-in for the IDE's border layout panel.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import javax.swing.JPanel

open class BorderLayoutPanel : JPanel(BorderLayout())
