// Stand-in for the IDE's editor header panel.
package com.intellij.openapi.editor.impl

import java.awt.BorderLayout
import javax.swing.JPanel

open class EditorHeaderComponent : JPanel(BorderLayout())
