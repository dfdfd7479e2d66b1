// Stand-in for the IDE's structure view builder of a file editor.
package com.intellij.ide.structureView

interface StructureViewBuilder
