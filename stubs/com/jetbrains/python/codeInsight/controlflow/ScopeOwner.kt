// Stand-in for the Python plug-in's scopes: an element that owns a scope of names (a function, a class, a file).
package com.jetbrains.python.codeInsight.controlflow

import com.intellij.psi.PsiElement

interface ScopeOwner : PsiElement
