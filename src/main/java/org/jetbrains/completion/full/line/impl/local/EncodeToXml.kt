package org.jetbrains.completion.full.line.impl.local

import com.intellij.openapi.util.JDOMUtil
import com.intellij.util.xmlb.XmlSerializer

/** The bean as XML text, the way the settings serializer writes it. */
fun encodeToXml(bean: Any): String = JDOMUtil.write(XmlSerializer.serialize(bean, null))
