// Stand-in for the .NET backend (Razor) plug-in's language.
package com.jetbrains.rider.razor.psi

import com.intellij.lang.Language

/** The language as the host registers it, under id "Razor". */
val RazorLanguage: Language = Language.findLanguageByID("Razor")!!
