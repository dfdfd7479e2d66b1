// Stand-in for the IDE's inspection profile: one profile whose tools are the local inspections plugin.xml registers.
package com.intellij.profile.codeInspection

import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class InspectionProfile {
  val localTools: List<LocalInspectionTool>
    get() = ExtensionPointName<Any>("com.intellij.localInspection").extensionList.filterIsInstance<LocalInspectionTool>()

  fun getUnwrappedTool(shortName: String, element: PsiElement?): InspectionProfileEntry? = localTools.firstOrNull { it.shortName == shortName }
}

class InspectionProjectProfileManager private constructor() {
  val currentProfile: InspectionProfile = InspectionProfile()

  companion object {
    private val instance = InspectionProjectProfileManager()
    // Ignores the project and gives one shared manager, unlike IntelliJ, where each project has
    // its own.
    @JvmStatic fun getInstance(project: Project): InspectionProjectProfileManager = instance
  }
}
