// Stand-in for the AI core plug-in's privacy layer: strings the caller vouches for.
package com.intellij.ml.llm.privacy.trustedStringBuilders

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.PrivacySafe

fun String.getPrivacyConst(): PSString = PrivacySafe(this)
