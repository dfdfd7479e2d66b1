// Stand-in for the IDE's XML serialization annotation of a map's entry attributes.
package com.intellij.util.xmlb.annotations

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class MapAnnotation(val keyAttributeName: String = "key", val valueAttributeName: String = "value")
