/*
 * Lists the C++ token and PSI element types treated as string literals.
 */
@file:JvmName("CppStringLiteralSupporterKt")

package com.intellij.ml.inline.completion.rider.cpp

import com.jetbrains.rider.cpp.fileType.lexer.CppElementType
import com.jetbrains.rider.cpp.fileType.lexer.CppTokenTypes
import com.jetbrains.rider.cpp.fileType.psi.CppElementsTypes

/**
 * CppStringLiteralSupporter.isStringElement checks an element's type against this set.
 */
val STRING_ELEMENTS: Set<CppElementType> = setOf(
  CppElementsTypes.STRING_LITERAL_EXPRESSION,
  CppTokenTypes.CHARACTER_LITERAL,
  CppTokenTypes.STRING_LITERAL,
  CppTokenTypes.RAW_STRING_LITERAL,
  CppTokenTypes.WRONG_RAW_STRING_LITERAL,
)
