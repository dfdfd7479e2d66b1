// Stand-in for the IDE's Disposer: a parent-child tree of Disposables.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) = synchronized(this) {
    // A parent that was already disposed is accepted here without complaint, whereas the IDE's
    // Disposer refuses it with an error.
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  @JvmStatic
  fun newDisposable(): Disposable = object : Disposable {
    override fun dispose() {}
  }

  @JvmStatic
  fun newDisposable(debugName: String): Disposable = newDisposable()
  fun newDisposable(parent: Disposable): Disposable = newDisposable().also { register(parent, it) }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  fun disposeChildren(disposable: Disposable, predicate: (Disposable) -> Boolean) {
    val kids = synchronized(this) { children[disposable].orEmpty().filter(predicate).also { children[disposable]?.removeAll(it) } }
    kids.asReversed().forEach { dispose(it) }
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    kids.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
