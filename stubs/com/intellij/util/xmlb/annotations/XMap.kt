// Stand-in for the IDE's XML serialization annotation of maps (state is kept in memory here, so it only documents the format).
package com.intellij.util.xmlb.annotations

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
annotation class XMap(val propertyElementName: String = "", val keyAttributeName: String = "", val valueAttributeName: String = "")
