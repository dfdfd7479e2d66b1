// Stand-in for the YAML plug-in's PSI type.
package org.jetbrains.yaml.psi

interface YAMLPsiElement : com.intellij.psi.PsiElement
