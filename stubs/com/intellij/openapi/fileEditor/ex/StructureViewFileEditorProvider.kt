// Stand-in for the IDE's file editor providers that give the structure view of a file.
package com.intellij.openapi.fileEditor.ex

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface StructureViewFileEditorProvider {
  fun getStructureViewBuilder(project: Project, file: VirtualFile): StructureViewBuilder?
}
