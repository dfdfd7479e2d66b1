// Stand-in for the JavaScript plug-in's typeof guard inspection (it reports nothing here).
package com.intellij.lang.javascript.inspection

import com.intellij.codeInspection.LocalInspectionTool

class JSSuspiciousTypeGuardInspection : LocalInspectionTool()
