package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.StructureViewBuilder
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

/** The structure view of a notebook: its cells' titles (markdown headings, first code lines). */
class JupyterStructureViewBuilder(val psiFile: JupyterFile) : StructureViewBuilder
