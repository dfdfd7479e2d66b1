// Stand-in for the .NET IDE's C# token type.
package com.jetbrains.rider.languages.fileTypes.csharp.kotoparser

import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

open class CSharpTokenNodeType(debugName: String) : IElementType(debugName, Language.findLanguageByID("C#"))
