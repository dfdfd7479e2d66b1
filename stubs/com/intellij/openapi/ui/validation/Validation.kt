// Stand-in for the IDE's field validations: a check of a value that gives its error text.
package com.intellij.openapi.ui.validation

import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComponent

fun interface DialogValidation {
  fun validate(): ValidationInfo?
}

fun interface DialogValidationWithText<T> {
  fun validate(component: JComponent, value: T): ValidationInfo?
}

/** A validation whose error is the text [getMessage] gives for the value, none when it gives null. */
fun <T> validationErrorFor(getMessage: (T) -> String?): DialogValidationWithText<T> =
  DialogValidationWithText { component, value -> getMessage(value)?.let { ValidationInfo(it, component) } }
