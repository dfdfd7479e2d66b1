// Stand-in for the JavaScript plug-in's template literal PSI.
package com.intellij.lang.javascript.psi.ecma6

import com.intellij.lang.javascript.psi.JSExpression

interface JSStringTemplateExpression : JSExpression
