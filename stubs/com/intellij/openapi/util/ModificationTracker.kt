// Stand-in for the IDE's modification trackers.
package com.intellij.openapi.util

fun interface ModificationTracker {
  fun getModificationCount(): Long
}

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE, AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
annotation class NlsSafe
