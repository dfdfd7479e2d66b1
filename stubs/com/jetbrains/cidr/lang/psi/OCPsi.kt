// Stand-in for the C/C++ plug-in's PSI: files, declarators and block statements.
package com.jetbrains.cidr.lang.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface OCFile : PsiFile
interface OCDeclarator : PsiElement
interface OCBlockStatement : PsiElement
