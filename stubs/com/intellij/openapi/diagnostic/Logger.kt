// Stand-in for the IDE's Logger: writes to stderr.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
  open val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug").toBoolean()
  /**
   * Always false, so nothing at TRACE is ever written, unlike the IDE's logger.
   */
  val isTraceEnabled: Boolean get() = false

  private fun write(level: String, message: Any?, t: Throwable? = null) {
    System.err.println("$level [$category] ${message ?: ""}")
    // Only the throwable's class and message print, none at DEBUG; the IDE logs the stack trace.
    if (t != null && level != "DEBUG") System.err.println("  ${t::class.java.name}: ${t.message}")
  }

  fun trace(message: String?) { if (isTraceEnabled) write("TRACE", message) }
  fun trace(t: Throwable) { if (isTraceEnabled) write("TRACE", t.message, t) }
  fun debug(message: String?) { if (isDebugEnabled) write("DEBUG", message) }
  fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) write("DEBUG", message, t) }
  fun debug(message: String?, vararg details: Any?) { if (isDebugEnabled) write("DEBUG", "$message ${details.joinToString()}") }
  fun debug(t: Throwable) { if (isDebugEnabled) write("DEBUG", t.message, t) }
  fun info(message: String?) = write("INFO", message)
  fun info(message: String?, t: Throwable?) = write("INFO", message, t)
  fun info(t: Throwable) = write("INFO", t.message, t)
  fun warn(message: String?) = write("WARN", message)
  fun warn(message: String?, t: Throwable?) = write("WARN", message, t)
  fun warn(t: Throwable) = write("WARN", t.message, t)
  fun error(message: String?) = write("ERROR", message)
  fun error(message: String?, t: Throwable?) = write("ERROR", message, t)
  /**
   * Details are dropped, unlike the IDE's logger.
   */
  fun error(message: String?, vararg details: String) = write("ERROR", message)
  fun error(t: Throwable) = write("ERROR", t.message, t)

  companion object {
    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
    @JvmStatic fun getInstance(clazz: Class<*>): Logger = Logger("#" + clazz.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun logger(category: String): Logger = Logger.getInstance(category)

@Suppress("UnusedReceiverParameter")
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(lazyMessage: () -> String) { if (isDebugEnabled) debug(lazyMessage()) }

inline fun Logger.trace(lazyMessage: () -> String) { if (isTraceEnabled) trace(lazyMessage()) }

fun Logger.runAndLogException(action: () -> Unit) = try { action() } catch (e: Exception) { error(e) }
