// Stand-in for the IDE's check box actions.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ToggleAction
import javax.swing.Icon

abstract class CheckboxAction(text: String?, description: String?, icon: Icon?) : ToggleAction(text, description, icon)
