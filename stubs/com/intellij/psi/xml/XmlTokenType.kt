// Stand-in for the XML plug-in's token types.
package com.intellij.psi.xml

import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

/**
 * Only some of the XML plug-in's token types are here; the plug-in defines more, such as those for
 * CDATA and doctype.
 */
object XmlTokenType {
  private fun type(name: String) = IElementType(name, Language.findLanguageByID("XML"))

  @JvmField val XML_START_TAG_START = type("XML_START_TAG_START")
  @JvmField val XML_END_TAG_START = type("XML_END_TAG_START")
  @JvmField val XML_TAG_END = type("XML_TAG_END")
  @JvmField val XML_EMPTY_ELEMENT_END = type("XML_EMPTY_ELEMENT_END")
  @JvmField val XML_NAME = type("XML_NAME")
  @JvmField val XML_TAG_NAME = type("XML_TAG_NAME")
  @JvmField val XML_EQ = type("XML_EQ")
  @JvmField val XML_ATTRIBUTE_VALUE_START_DELIMITER = type("XML_ATTRIBUTE_VALUE_START_DELIMITER")
  @JvmField val XML_ATTRIBUTE_VALUE_TOKEN = type("XML_ATTRIBUTE_VALUE_TOKEN")
  @JvmField val XML_ATTRIBUTE_VALUE_END_DELIMITER = type("XML_ATTRIBUTE_VALUE_END_DELIMITER")
  @JvmField val XML_DATA_CHARACTERS = type("XML_DATA_CHARACTERS")
  @JvmField val XML_WHITE_SPACE = type("XML_WHITE_SPACE")
  @JvmField val XML_COMMENT_CHARACTERS = type("XML_COMMENT_CHARACTERS")
}
