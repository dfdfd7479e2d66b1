// Stand-in for the .NET IDE's C++ PSI element types.
package com.jetbrains.rider.cpp.fileType.psi

import com.jetbrains.rider.cpp.fileType.lexer.CppElementType

object CppElementsTypes {
  @JvmField val STRING_LITERAL_EXPRESSION = CppElementType("STRING_LITERAL_EXPRESSION")
}
