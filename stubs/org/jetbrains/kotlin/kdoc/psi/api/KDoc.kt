// Stand-in for the Kotlin plug-in's documentation comment PSI.
package org.jetbrains.kotlin.kdoc.psi.api

import com.intellij.psi.PsiComment

interface KDoc : PsiComment
