// Stand-in for the Ruby plug-in's PSI element of a class or module name.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.names

import com.intellij.psi.PsiElement

interface RName : PsiElement
