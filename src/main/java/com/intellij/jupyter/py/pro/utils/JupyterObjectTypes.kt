package com.intellij.jupyter.py.pro.utils

import com.jetbrains.python.debugger.PyDebugValue

/** The object type of a value as statistics name it: its library and type, e.g. "numpy.ndarray" (framework lower-cased). */
fun defineObjectType(value: PyDebugValue): String = listOfNotNull(value.typeQualifier?.lowercase(), value.type).joinToString(".").ifEmpty { "unknown" }
