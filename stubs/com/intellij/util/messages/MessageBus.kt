// Stand-in for the IDE's message bus: topics, subscriptions and publishers; plugin.xml listeners are subscribed on first publish.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import host.Host
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>, val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)
  constructor(listenerClass: Class<L>, direction: BroadcastDirection) : this(listenerClass.simpleName, listenerClass, direction)

  enum class BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT, TO_DIRECT_CHILDREN }

  @Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
  annotation class AppLevel

  @Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
  annotation class ProjectLevel

  companion object {
    @JvmStatic fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }

  override fun toString(): String = displayName
}

class MessageBus(private val parent: MessageBus?) {
  internal val handlers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
  private val declared = HashSet<Topic<*>>()
  private val children = CopyOnWriteArrayList<MessageBus>()

  init {
    parent?.children?.add(this)
  }

  fun connect(): MessageBusConnection = MessageBusConnection(this)
  fun connect(disposable: Disposable): MessageBusConnection = MessageBusConnection(this).also { Disposer.register(disposable, it) }
  /**
   * The scope is ignored here: the IDE ends the connection with the scope, but this one lasts
   * until it is disconnected.
   */
  fun connect(scope: kotlinx.coroutines.CoroutineScope): MessageBusConnection = MessageBusConnection(this)

  /** Subscribes the listeners that plugin.xml declares for this topic's listener class. */
  private fun declaredListeners(topic: Topic<*>) {
    synchronized(declared) { if (!declared.add(topic)) return }
    val tag = if (parent == null) "applicationListeners" else "projectListeners"
    for (reg in Host.registrationsOf("listeners.$tag")) {
      if (reg["topic"] != topic.listenerClass.name) continue
      handlers += topic to Host.instantiate(Host.loadClass(reg["class"]!!), owner)
    }
  }

  internal var owner: Project? = null

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    declaredListeners(topic)
    return Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance when (method.name) {
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        else -> "Publisher($topic)"
      }
      for (listener in listenersOf(topic)) {
        try {
          method.isAccessible = true
          method.invoke(listener, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    } as L
  }

  /** This bus's subscribers, then those of the open projects' buses when the topic goes down to them. */
  private fun listenersOf(topic: Topic<*>): List<Any> {
    val own = handlers.filter { it.first == topic }.map { it.second }
    // Other directions reach only this bus here, whereas in the IDE TO_PARENT also reaches the
    // parent buses and TO_DIRECT_CHILDREN reaches the direct children.
    if (topic.broadcastDirection != Topic.BroadcastDirection.TO_CHILDREN) return own
    return own + children.filter { it.owner?.isDisposed != true }.flatMap { it.declaredListeners(topic); it.listenersOf(topic) }
  }

  /**
   * This is always false here, while the IDE's bus reports true once it is disposed.
   */
  fun isDisposed(): Boolean = false
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
  private val mine = mutableListOf<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    val entry = topic to handler
    mine += entry
    bus.handlers += entry
  }

  fun disconnect() = dispose()

  override fun dispose() {
    bus.handlers.removeAll(mine.toSet())
    mine.clear()
  }
}

typealias SimpleMessageBusConnection = MessageBusConnection
