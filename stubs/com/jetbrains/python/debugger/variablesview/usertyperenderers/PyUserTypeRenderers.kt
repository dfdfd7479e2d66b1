// Stand-in for the Python plug-in's user type renderers: the renderers the user set for types (none by default).
package com.jetbrains.python.debugger.variablesview.usertyperenderers

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyUserTypeRenderer

class PyUserTypeRenderersSettings private constructor() {
  val renderers: MutableList<PyUserTypeRenderer> = mutableListOf()

  val applicableRenderers: ArrayList<PyUserTypeRenderer> get() = ArrayList(renderers)

  companion object {
    private val instance = PyUserTypeRenderersSettings()

    @JvmStatic fun getInstance(): PyUserTypeRenderersSettings? = instance
  }
}

/** The link to the type renderers' settings. */
class ConfigureTypeRenderersHyperLink(val typeRendererId: String, @Suppress("unused") val project: Project) : XDebuggerTreeNodeHyperlink("Configure...") {
  override fun onClick(event: java.awt.event.MouseEvent?) = println("Settings: Type Renderers ($typeRendererId)")
}

/** The user's renderer for the type of [value], if any. */
fun getTypeRenderer(value: PyDebugValue): PyUserTypeRenderer? =
  PyUserTypeRenderersSettings.getInstance()?.applicableRenderers?.firstOrNull { it.toType == "${value.typeQualifier}.${value.type}" }

/** The children that [renderer] shows for [value]: the renderers here set a value's text only, so its usual children. */
@Suppress("UNUSED_PARAMETER")
fun loadTypeRendererChildren(frameAccessor: PyFrameAccessor, value: PyDebugValue, renderer: PyUserTypeRenderer): XValueChildrenList? =
  frameAccessor.loadVariableDefaultView(value)
