// Stand-in for the IDE's promises: a value that is already there, handed to the next step at once.
package org.jetbrains.concurrency

interface Promise<T> {
  fun <R> then(done: (T) -> R): Promise<R>
}

fun <T> resolvedPromise(value: T): Promise<T> = object : Promise<T> {
  override fun <R> then(done: (T) -> R): Promise<R> = resolvedPromise(done(value))
}
