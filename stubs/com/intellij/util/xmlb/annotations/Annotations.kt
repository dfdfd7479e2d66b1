// Stand-in for the IDE's XML serialization annotations (state is kept in memory here, so they only document the format).
package com.intellij.util.xmlb.annotations

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
annotation class Property(val surroundWithTag: Boolean = true)

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
annotation class XMap(val propertyElementName: String = "", val keyAttributeName: String = "", val valueAttributeName: String = "")
