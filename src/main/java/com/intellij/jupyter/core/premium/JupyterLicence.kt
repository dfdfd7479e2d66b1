package com.intellij.jupyter.core.premium

import com.intellij.ui.LicensingFacade

/** Whether the paid Jupyter features (configured servers) are licensed. */
object JupyterLicence {
  private const val PRODUCT_CODE = "PJUPYTER"

  /** True only with a confirmed licence stamp for the product from the licensing service. */
  fun isPaidVersion(): Boolean = LicensingFacade.getInstance()?.getConfirmationStamp(PRODUCT_CODE) != null
}

/** What the licence allows a notebook editor: without a paid licence nothing is view-only here, as viewing and running are free. */
class JupyterFeatureAvailabilityChecker(val isViewOnly: Boolean)

val com.intellij.openapi.editor.Editor.jupyterFeatureAvailabilityChecker: JupyterFeatureAvailabilityChecker
  get() = JupyterFeatureAvailabilityChecker(isViewOnly = false)
