/*
 * Defines the notebook model over nbformat JSON, with its metadata wrapper, kernel and language
 * info, and change events. Cell additions, removals, content changes and output changes reach
 * listeners through a notebook's JupyterListeners. Each list in it dispatches one call to every
 * registered listener through a reflective proxy. Top-level helpers fire these notifications. They
 * also resolve the notebook's language from language_info, then from the kernel spec.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.io.Writer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** A notebook in nbformat: its JSON, cells and metadata. */
interface JupyterNotebook {
  val json: ObjectNode
  var listeners: JupyterListeners
  val metadata: JupyterMetadata
  val version: JupyterNotebookSchemaVersion
  var kernelSpec: JupyterKernelSpec?
  var languageInfo: JupyterLanguageInfo?
  val language: Language

  fun computeCells(): List<JupyterCell>
  fun addCell(builder: JupyterCellBuilder.() -> Unit): JupyterCell
  fun addCell(index: Int, builder: JupyterCellBuilder.() -> Unit): JupyterCell
  fun removeCell(index: Int)
  fun getCell(index: Int): JupyterCell
  fun getCellOrNull(index: Int): JupyterCell?
  fun cellsCount(): Int
  fun setMetadata(key: String, value: JsonNode)
  fun removeMetadata(key: String)
  fun getContent(): ObjectNode
  fun asSource(): CharSequence
  fun swapCellsData(firstOrdinal: Int, secondOrdinal: Int)
  fun writeJson(writer: Writer, lineSeparator: String?)
  fun getCellById(id: String?): JupyterCell?
}

/**
 * Thrown, for example, by JupyterOutputType.fromJsonName for an unknown output type.
 */
class JupyterNotebookException(message: String) : RuntimeException(message)

/** The metadata object of a notebook, a cell or an output. */
class JupyterMetadata(val json: ObjectNode) {
  /**
   * Only a JSON string counts. A number or an object under the key gives null, not its text.
   */
  fun getString(key: String): String? = json.get(key)?.takeIf { it.isTextual }?.asText()
  fun setString(key: String, value: String?) {
    // A null value removes the key instead of writing JSON null.
    if (value == null) json.remove(key) else json.put(key, value)
  }
  /**
   * Returns a live wrapper, so edits through it change this metadata's JSON. Gives null when the
   * value is not an object.
   */
  fun getObject(key: String): JupyterMetadata? = (json.get(key) as? ObjectNode)?.let { JupyterMetadata(it) }
  fun getDouble(key: String): Double? = json.get(key)?.takeIf { it.isNumber }?.asDouble()
  fun setObject(key: String, init: JupyterMetadata.() -> Unit) {
    // putObject replaces any existing value with a new empty object, so init starts from nothing.
    // For example, setObject("a") { setString("b", "c") } leaves {"a":{"b":"c"}}.
    JupyterMetadata(json.putObject(key)).init()
  }
  fun remove(key: String) {
    json.remove(key)
  }
}

abstract class JupyterMetadataAwareBase {
  abstract val json: ObjectNode

  open fun setMetadata(key: String, value: JsonNode) {
    // withObjectProperty creates "metadata" when it is absent, so the first key needs no setup.
    json.withObjectProperty("metadata").set<JsonNode>(key, value)
  }

  /**
   * Does nothing when the JSON has no metadata object.
   */
  open fun removeMetadata(key: String) {
    (json.get("metadata") as? ObjectNode)?.remove(key)
  }
}

data class JupyterKernelSpec(val name: String, val displayName: String?, val language: String?)

interface JupyterLanguageInfo {
  val name: String
  val fileExtension: String?
  val mimeType: String?
}

data class JupyterLanguageInfoBase(override val name: String,
                                   override val fileExtension: String?,
                                   override val mimeType: String?) : JupyterLanguageInfo

/** Changes of a notebook's outputs, as the output model reports them. */
sealed class NotebookEvent {
  class OutputCreated(val output: JupyterOutput) : NotebookEvent()
  class OutputRemoved(val index: Int, val output: JupyterOutput) : NotebookEvent()
  class OutputUpdated(val index: Int, val output: JupyterOutput) : NotebookEvent()
}

/**
 * index is the cell's position in the notebook at the time of the change.
 */
sealed class CellCountEvent(val notebook: JupyterNotebook, val index: Int)
class CellAdded(notebook: JupyterNotebook, val cell: JupyterCell, index: Int) : CellCountEvent(notebook, index)
class CellRemoved(notebook: JupyterNotebook, index: Int) : CellCountEvent(notebook, index)

interface JupyterCellCountListener {
  fun onCellCountChanged(event: CellCountEvent)
}

interface JupyterEventListener {
  fun notebookChanged(notebook: JupyterNotebook) {}
  fun outputsUpdated(notebook: JupyterNotebook, cellPointer: NotebookIntervalPointer?) {}
}

/** Listeners of one notebook; [multicaster] calls every listener added. */
class JupyterListenerList<T : Any>(listenerClass: Class<T>) {
  /**
   * Copy-on-write, so a listener that adds or removes listeners during dispatch doesn't disturb
   * the loop, which iterates over a snapshot.
   */
  private val listeners = CopyOnWriteArrayList<T>()

  fun addListener(listener: T) {
    listeners += listener
  }

  /** Adds [listener] until [parentDisposable] is disposed. */
  fun addListener(listener: T, parentDisposable: com.intellij.openapi.Disposable) {
    listeners += listener
    // Disposing the parent removes the listener, so the caller never has to remove it.
    com.intellij.openapi.util.Disposer.register(parentDisposable) { listeners -= listener }
  }

  fun removeListener(listener: T) {
    listeners -= listener
  }

  /**
   * The proxy implements T. Each call on it is forwarded to every listener in the order they were
   * added, and the proxy returns null. This suits listener methods that return nothing.
   */
  @Suppress("UNCHECKED_CAST")
  val multicaster: T = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, method, args ->
    if (method.declaringClass == Any::class.java) return@newProxyInstance null
    // args is null for a method without parameters, hence the empty array. An exception from one
    // listener ends the loop, so later listeners are not called.
    for (listener in listeners) method.invoke(listener, *(args ?: emptyArray()))
    null
  } as T
}

class JupyterListeners {
  /**
   * Each notebook has its own lists, one for each kind of listener.
   */
  val cellCountListeners = JupyterListenerList(JupyterCellCountListener::class.java)
  val eventListeners = JupyterListenerList(JupyterEventListener::class.java)
  val cellExecutionListeners = JupyterListenerList(com.intellij.jupyter.core.jupyter.actions.CellExecutionListener::class.java)
}

fun notifyNotebookChanged(notebook: JupyterNotebook) {
  notebook.listeners.eventListeners.multicaster.notebookChanged(notebook)
}

/**
 * A null pointer means the outputs of all cells, as allOutputsUpdated passes.
 */
fun outputUpdated(notebook: JupyterNotebook, cellPointer: NotebookIntervalPointer?) {
  notebook.listeners.eventListeners.multicaster.outputsUpdated(notebook, cellPointer)
}

/**
 * The JVM name keeps this extension apart from the top-level outputUpdated, whose JVM signature is
 * the same.
 */
@JvmName("outputUpdatedOf")
fun JupyterNotebook.outputUpdated(cellPointer: NotebookIntervalPointer?) = outputUpdated(this, cellPointer)

/** The tags of the cell changed: its views read them anew. */
fun JupyterNotebook.tagsUpdated(cellPointer: NotebookIntervalPointer?) = notifyNotebookChanged(this)

fun JupyterNotebook.allOutputsUpdated() = outputUpdated(this, null)

/** The language named by the notebook's language_info, else by its kernel spec. */
fun getLanguageData(notebook: JupyterNotebook): String? =
  notebook.metadata.getObject("language_info")?.getString("name") ?: notebook.kernelSpec?.language

/**
 * Tries the exact id first, then a case-insensitive match among registered languages. For example,
 * "python" finds a language registered as "Python". A null name gives null.
 */
fun getLanguage(languageData: String?): Language? =
  languageData?.let { name -> Language.findLanguageByID(name) ?: Language.getRegisteredLanguages().firstOrNull { it.id.equals(name, true) } }

/** The marker suffix of a non-code cell in the notebook's source form. */
val nonCodeCellTypeToSuffix: Map<org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType, String> = mapOf(
  org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType.MARKDOWN to " md",
  org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType.RAW to " raw",
  org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType.DATA_INPUT to " data_input",
)

/** Kernel answers that describe the code run (user_expressions asked for in the request). */
fun com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage.getIntrospectionInfo(): ObjectNode? =
  (messageContent.get("user_expressions") as? ObjectNode)?.takeIf { it.size() > 0 }
