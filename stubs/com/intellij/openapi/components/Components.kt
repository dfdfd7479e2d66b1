// Stand-in for the IDE's service and persistent-state API (state is kept in memory).
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

/**
 * Only marks the class; state stays in memory and no storage is written, unlike the IDE.
 */
@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [], val reportStatistic: Boolean = false,
                       val allowLoadInTests: Boolean = false, val category: SettingsCategory = SettingsCategory.OTHER)

@Target(AnnotationTarget.CLASS)
annotation class Storage(val value: String = "", val roamingType: RoamingType = RoamingType.DEFAULT, val deprecated: Boolean = false,
                         val exportable: Boolean = false)

enum class RoamingType { DEFAULT, DISABLED, LOCAL, PER_OS }

enum class SettingsCategory { TOOLS, CODE, UI, SYSTEM, OTHER, PLUGINS, KEYMAP }


object StoragePathMacros {
  const val WORKSPACE_FILE = "workspace.xml"
  const val NON_ROAMABLE_FILE = "other.xml"
  const val CACHE_FILE = "cache.xml"
}


/**
 * Offers only get and load; the IDE's class also has updateState.
 */
abstract class SerializablePersistentStateComponent<T : Any>(private var myState: T) : PersistentStateComponent<T> {
  override fun getState(): T = myState
  override fun loadState(state: T) { myState = state }
}

abstract class BaseState

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> serviceOrNull(): T? = runCatching { ApplicationManager.getApplication().getService(T::class.java) }.getOrNull()

inline fun <reified T : Any> serviceIfCreated(): T? = ApplicationManager.getApplication().getServiceIfCreated(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

inline fun <reified T : Any> Project.serviceIfCreated(): T? = getServiceIfCreated(T::class.java)

suspend inline fun <reified T : Any> serviceAsync(): T = service()

suspend inline fun <reified T : Any> Project.serviceAsync(): T = service()

suspend inline fun <reified T : Any> com.intellij.openapi.application.Application.serviceAsync(): T = getService(T::class.java)
