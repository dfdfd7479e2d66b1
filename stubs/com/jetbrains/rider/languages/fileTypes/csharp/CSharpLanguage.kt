// Stand-in for the .NET backend (C#) plug-in's language.
package com.jetbrains.rider.languages.fileTypes.csharp

import com.intellij.lang.Language

/** The language as the host registers it, under id "C#". */
val CSharpLanguage: Language = Language.findLanguageByID("C#")!!
