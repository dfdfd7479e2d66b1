// Stand-in for the IDE's Application: services, message bus, EDT and read/write actions run at once.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Computable
import com.intellij.util.messages.MessageBus
import host.Host
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class Application : Disposable {
  private val services = Host.ServiceContainer(null)
  val messageBus: MessageBus = MessageBus(null)
  val coroutineScope: CoroutineScope get() = services.scope
  val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test").toBoolean()
  val isHeadlessEnvironment: Boolean get() = java.awt.GraphicsEnvironment.isHeadless()
  val isInternal: Boolean get() = System.getProperty("idea.is.internal").toBoolean()
  val isEAP: Boolean get() = System.getProperty("idea.is.eap").toBoolean()
  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
  val isReadAccessAllowed: Boolean get() = true
  val isWriteAccessAllowed: Boolean get() = true
  val isDisposed: Boolean get() = false

  fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass)
    ?: error("No service ${serviceClass.name}")

  fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = services.get(serviceClass, create = false)

  suspend fun <T : Any> serviceAsync(serviceClass: Class<T>): T = getService(serviceClass)

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  fun invokeLater(runnable: Runnable, @Suppress("UNUSED_PARAMETER") state: ModalityState) = SwingUtilities.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) =
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)

  fun invokeAndWait(runnable: Runnable, @Suppress("UNUSED_PARAMETER") state: ModalityState) = invokeAndWait(runnable)

  private val pooledWork = java.util.concurrent.ConcurrentHashMap.newKeySet<Future<*>>()

  fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable).also { pooledWork += it }

  /** Waits until the work started on the pool is done, as the start does before it prints what a command showed. */
  fun awaitPooledWork() {
    while (true) (pooledWork.firstOrNull() ?: return).let { runCatching { it.get() }; pooledWork -= it }
  }

  fun <T> runReadAction(computable: Computable<T>): T = computable.compute()
  fun runReadAction(runnable: Runnable) = runnable.run()
  fun <T> runWriteAction(computable: Computable<T>): T = computable.compute()
  fun runWriteAction(runnable: Runnable) = runnable.run()
  fun runWriteIntentReadAction(computable: Computable<*>) = computable.compute()

  fun assertIsDispatchThread() {}
  fun assertReadAccessAllowed() {}

  override fun dispose() {}

  private companion object {
    val pool = Executors.newCachedThreadPool { r -> Thread(r, "ApplicationPool").apply { isDaemon = true } }
  }
}

object ApplicationManager {
  private val instance by lazy { Host.load(); Application() }

  @JvmStatic
  fun getApplication(): Application = instance
}

class ModalityState private constructor() {
  companion object {
    @JvmStatic fun any(): ModalityState = ModalityState()
    @JvmStatic fun defaultModalityState(): ModalityState = ModalityState()
    @JvmStatic fun nonModal(): ModalityState = ModalityState()
    @JvmStatic fun current(): ModalityState = ModalityState()
    @JvmStatic fun stateForComponent(@Suppress("UNUSED_PARAMETER") component: java.awt.Component): ModalityState = ModalityState()
  }

  fun asContextElement(): kotlin.coroutines.CoroutineContext = kotlin.coroutines.EmptyCoroutineContext
}

fun ModalityState.asContextElement(): kotlin.coroutines.CoroutineContext = kotlin.coroutines.EmptyCoroutineContext

/** The IDE's event dispatch thread: one Swing thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

fun <T> runReadAction(action: () -> T): T = action()
fun <T> runWriteAction(action: () -> T): T = action()
/** Runs [action] on the UI thread and waits for its result. */
fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, action: () -> T): T {
  if (javax.swing.SwingUtilities.isEventDispatchThread()) return action()
  var result: Result<T>? = null
  javax.swing.SwingUtilities.invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}
suspend fun <T> readAction(action: () -> T): T = action()

/** Runs [action] on the UI thread with write access. */
suspend fun <T> edtWriteAction(action: () -> T): T = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.EDT) { action() }
suspend fun <T> smartReadAction(@Suppress("UNUSED_PARAMETER") project: com.intellij.openapi.project.Project, action: () -> T): T = action()
suspend fun <T> writeAction(action: () -> T): T = action()
suspend fun <T> constrainedReadAction(vararg @Suppress("UNUSED_PARAMETER") constraints: Any, action: () -> T): T = action()

fun interface ThrowableComputable<T, E : Throwable> {
  fun compute(): T
}

object ReadAction {
  @JvmStatic fun <T> compute(computable: () -> T): T = computable()
  @JvmStatic fun <T, E : Throwable> compute(computable: ThrowableComputable<T, E>): T = computable.compute()
  @JvmStatic fun run(runnable: Runnable) = runnable.run()
}

object WriteAction {
  @JvmStatic fun <T> compute(computable: () -> T): T = computable()
  @JvmStatic fun run(runnable: Runnable) = runnable.run()
  @JvmStatic fun <E : Throwable> run(action: com.intellij.util.ThrowableRunnable<E>) = action.run()
}
