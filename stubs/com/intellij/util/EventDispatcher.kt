// Stand-in for the IDE's EventDispatcher: a multicaster that calls every listener added.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

class EventDispatcher<T : EventListener> private constructor(listenerClass: Class<T>) {
  private val listeners = CopyOnWriteArrayList<T>()

  @Suppress("UNCHECKED_CAST")
  val multicaster: T = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
    if (method.declaringClass == Any::class.java) return@newProxyInstance when (method.name) {
      "hashCode" -> System.identityHashCode(proxy)
      "equals" -> proxy === args?.get(0)
      else -> "Multicaster(${listenerClass.name})"
    }
    // A listener that throws here stops the listeners after it, and its exception reaches the
    // caller, while the IDE's dispatcher still calls the others.
    for (listener in listeners) {
      try { method.invoke(listener, *(args ?: emptyArray())) }
      catch (e: java.lang.reflect.InvocationTargetException) { throw e.targetException }
    }
    null
  } as T

  fun addListener(listener: T) { listeners += listener }

  fun addListener(listener: T, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }

  fun removeListener(listener: T) { listeners.remove(listener) }

  fun hasListeners(): Boolean = listeners.isNotEmpty()

  val listenerList: List<T> get() = listeners.toList()

  companion object {
    @JvmStatic fun <T : EventListener> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)
  }
}
