package com.intellij.jupyter.core.premium

import com.intellij.ui.LicensingFacade

/** Whether the paid Jupyter features (configured servers) are licensed. */
object JupyterLicence {
  /**
   * The code under which the licensing service is asked for this product's stamp.
   */
  private const val PRODUCT_CODE = "PJUPYTER"

  /** True only with a confirmed licence stamp for the product from the licensing service. */
  fun isPaidVersion(): Boolean = LicensingFacade.getInstance()?.getConfirmationStamp(PRODUCT_CODE) != null
}

/** What the licence allows a notebook editor: without a paid licence a notebook is only viewed. */
class JupyterFeatureAvailabilityChecker(val isViewOnly: Boolean) {
  /** The panel above a view-only notebook that says why it cannot be edited. */
  fun createNotificationPanel(editor: com.intellij.openapi.fileEditor.FileEditor): com.intellij.ui.EditorNotificationPanel? =
    if (isViewOnly) com.intellij.ui.EditorNotificationPanel().text(com.intellij.jupyter.core.jupyter.JupyterBundle.message("jupyter.view.only.notification")) else null
}

/**
 * Evaluated on every read: the licence is checked again, and a new checker is made each time.
 */
val com.intellij.openapi.editor.Editor.jupyterFeatureAvailabilityChecker: JupyterFeatureAvailabilityChecker
  get() = JupyterFeatureAvailabilityChecker(isViewOnly = !JupyterLicence.isPaidVersion())
