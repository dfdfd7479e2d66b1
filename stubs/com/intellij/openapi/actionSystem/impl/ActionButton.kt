// Stand-in for the IDE's toolbar buttons.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.JButton

open class ActionButton(val action: AnAction) : JButton(action.templatePresentation.text)

class ActionButtonWithText(action: AnAction) : ActionButton(action)
