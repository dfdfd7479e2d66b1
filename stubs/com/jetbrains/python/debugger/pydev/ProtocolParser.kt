// Stand-in for the Python plug-in's side of the pydevd protocol: its commands and the parsing of pydevd's XML answers.
package com.jetbrains.python.debugger.pydev

import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PySourcePosition
import com.jetbrains.python.debugger.PyStackFrameInfo
import com.jetbrains.python.debugger.PyThreadInfo
import org.w3c.dom.Element
import java.net.URLDecoder
import javax.xml.parsers.DocumentBuilderFactory

interface ProcessDebugger {
  /** The groups of a frame's variables: the user's, the special (dunder) ones, the return values. */
  enum class GROUP_TYPE { DEFAULT, SPECIAL, RETURN }
}

object GetVariableCommand {
  /** The path of [value] from its frame: the names of it and its parents, outermost first, joined by tabs. */
  @JvmStatic fun composeName(value: PyDebugValue): String =
    generateSequence(value) { it.parent }.toList().asReversed().joinToString("\t") { it.name }
}

object ProtocolParser {
  /** The variables of an answer `<xml><var name=".." type=".." value=".."/>...</xml>`. */
  @JvmStatic fun parseValues(text: String, frameAccessor: PyFrameAccessor): List<PyDebugValue> =
    elements(text, "var").map { parseValue(it, frameAccessor) }

  @JvmStatic fun parseValue(element: Element, frameAccessor: PyFrameAccessor): PyDebugValue {
    val type = element.getAttribute("type")
    // pydevd prefixes a value with its type ("int: 1", "<class 'list'>: [1]"); the type is shown apart.
    val value = element.takeIf { it.hasAttribute("value") }?.let { decode(it.getAttribute("value")) }
      ?.removePrefix("$type: ")?.replace(Regex("^<class '[^']*'>: "), "")
    return PyDebugValue(decode(element.getAttribute("name")), type, element.getAttribute("qualifier").ifEmpty { null }, value,
                        element.getAttribute("isContainer") == "True", element.getAttribute("isErrorOnEval") == "True", null, frameAccessor)
  }

  /** The thread of a CMD_THREAD_SUSPEND message, with its frames. */
  @JvmStatic fun parseThreadSuspended(text: String): PyThreadInfo {
    val thread = elements(text, "thread").first()
    val id = thread.getAttribute("id")
    val frames = elements(text, "frame").map {
      val file = decode(it.getAttribute("file")).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
      PyStackFrameInfo(id, it.getAttribute("id"), it.getAttribute("name"), PySourcePosition(file, it.getAttribute("line").toInt()))
    }
    return PyThreadInfo(id, decode(thread.getAttribute("name")), frames, thread.getAttribute("stop_reason").toIntOrNull() ?: 0)
  }

  private fun decode(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)

  /** The elements named [tag] of an XML answer, in document order. */
  @JvmStatic fun elements(text: String, tag: String): List<Element> {
    val xml = text.substring(text.indexOf("<xml>").coerceAtLeast(0), text.lastIndexOf("</xml>").takeIf { it >= 0 }?.plus(6) ?: text.length)
    val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream()).getElementsByTagName(tag)
    return (0 until nodes.length).map { nodes.item(it) as Element }
  }
}
