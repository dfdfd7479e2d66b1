// Stand-in for the Astro plug-in's missing component import inspection (no Astro resolver here: it reports nothing).
package org.jetbrains.astro.inspections

import com.intellij.codeInspection.LocalInspectionTool

class AstroMissingImportInspection : LocalInspectionTool()
