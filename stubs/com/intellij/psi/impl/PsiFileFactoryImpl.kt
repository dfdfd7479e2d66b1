// Stand-in for the IDE's implementation of the factory of PSI files made from text.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileFactory

class PsiFileFactoryImpl(project: Project) : PsiFileFactory(project)
