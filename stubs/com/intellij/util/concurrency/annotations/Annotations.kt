// Stand-in for the IDE's threading annotations (documentation only).
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
annotation class RequiresReadLock

@Retention(AnnotationRetention.BINARY)
annotation class RequiresEdt

@Retention(AnnotationRetention.BINARY)
annotation class RequiresBackgroundThread

@Retention(AnnotationRetention.BINARY)
annotation class RequiresWriteLock

@Retention(AnnotationRetention.BINARY)
annotation class RequiresReadLockAbsence
