// Stand-in for the IDE's file editor that shows a plain component.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

open class JComponentFileEditor(private val file: VirtualFile, private val component: JComponent) : UserDataHolderBase(), FileEditor {
  override fun getComponent(): JComponent = component
  override fun getName(): String = file.name
  override fun getFile(): VirtualFile = file
  override fun dispose() {}
}
