// Stand-in for the Terraform plug-in's language.
package org.intellij.terraform.config

import com.intellij.lang.Language

/** The language as the host registers it, under id "HCL-Terraform". */
val TerraformLanguage: Language = Language.findLanguageByID("HCL-Terraform")!!
