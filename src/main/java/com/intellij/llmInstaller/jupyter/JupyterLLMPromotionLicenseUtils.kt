package com.intellij.llmInstaller.jupyter

import com.intellij.ui.LicensingFacade

/**
 * Licence checks of the Jupyter promotion: AI Enterprise users get AI from their organisation and see no promotion.
 */
internal object JupyterLLMPromotionLicenseUtils {
  /** The product code of the AI Enterprise licence. */
  private const val AI_ENTERPRISE_PRODUCT_CODE = "AIE"

  /**
   * False without a licensing facade. A confirmation stamp for the product code means the licence
   * holds it.
   */
  fun isEnterpriseUser(): Boolean = LicensingFacade.getInstance()?.getConfirmationStamp(AI_ENTERPRISE_PRODUCT_CODE) != null
}
