// Stand-in for the IDE's completion lookup: the list of items shown at the caret, its events, listeners and manager.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.EventListener
import javax.swing.Icon

/** One item of the lookup. */
abstract class LookupElement {
  abstract val lookupString: String

  open fun renderElement(presentation: LookupElementPresentation) {
    presentation.itemText = lookupString
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : LookupElement> `as`(clazz: Class<T>): T? = if (clazz.isInstance(this)) this as T else null
}

class LookupElementPresentation {
  var itemText: String? = null
  var typeText: String? = null
  var tailText: String? = null
  var icon: Icon? = null
}

interface Lookup {
  val editor: Editor
  val project: Project
  val currentItem: LookupElement?
  val isCompletion: Boolean
  val items: List<LookupElement>

  fun addLookupListener(listener: LookupListener)
}

class LookupEvent(val lookup: Lookup, val item: LookupElement?, val completionChar: Char = 0.toChar())

interface LookupListener : EventListener {
  fun itemSelected(event: LookupEvent) {}
  fun lookupCanceled(event: LookupEvent) {}
  fun currentItemChanged(event: LookupEvent) {}
}

interface LookupManagerListener : EventListener {
  fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?)

  companion object {
    @JvmField val TOPIC: Topic<LookupManagerListener> = Topic(LookupManagerListener::class.java)
  }
}

/** Keeps the lookup shown in each editor of a project and tells the listeners when it changes. */
class LookupManager private constructor(private val project: Project) {
  var activeLookup: LookupImpl? = null
    private set

  /** Shows a lookup of [items] in [editor]. */
  fun showLookup(editor: Editor, items: List<LookupElement>, isCompletion: Boolean = true): LookupImpl {
    val old = activeLookup
    val lookup = LookupImpl(project, editor, items, isCompletion)
    activeLookup = lookup
    project.messageBus.syncPublisher(LookupManagerListener.TOPIC).activeLookupChanged(old, lookup)
    return lookup
  }

  fun hideActiveLookup() {
    val old = activeLookup ?: return
    activeLookup = null
    project.messageBus.syncPublisher(LookupManagerListener.TOPIC).activeLookupChanged(old, null)
  }

  companion object {
    private val managers = java.util.concurrent.ConcurrentHashMap<Project, LookupManager>()

    @JvmStatic fun getInstance(project: Project): LookupManager = managers.getOrPut(project) { LookupManager(project) }

    @JvmStatic fun getActiveLookup(editor: Editor?): LookupImpl? =
      editor?.project?.let { getInstance(it).activeLookup }?.takeIf { it.editor == editor }
  }
}

/** Decides what a typed character does to the lookup. */
abstract class CharFilter {
  enum class Result { ADD_TO_PREFIX, SELECT_ITEM_AND_FINISH_LOOKUP, HIDE_LOOKUP }

  abstract fun acceptChar(c: Char, prefixLength: Int, lookup: Lookup?): Result?
}
