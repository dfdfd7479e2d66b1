// Stand-in for the AI core plug-in's privacy layer: the text sent in place of an excluded file's contents.
package com.intellij.ml.llm.privacy.fileContentReaders

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.PrivacySafe

object ContentsRedactor {
  val PRIVACY_MESSAGE: PSString = PrivacySafe("The contents of this file are excluded by .aiignore")
}
