// Stand-in for the IDE's statistics event fields and events: the values are checked by type and dropped, as no event log is sent here.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.lang.Language
import com.intellij.openapi.project.Project

open class PrimitiveEventField<T>(override val name: String) : EventField<T>()

class StringEventField(name: String) : PrimitiveEventField<String?>(name)
class IntEventField(name: String) : PrimitiveEventField<Int>(name)
class LongEventField(name: String) : PrimitiveEventField<Long>(name)
class BooleanEventField(name: String) : PrimitiveEventField<Boolean>(name)
class EnumEventField<T : Enum<*>>(name: String) : PrimitiveEventField<T>(name) {
  constructor(name: String, enumClass: Class<T>, description: String?, transform: (Any) -> String) : this(name)
}
class DoubleEventField(name: String) : PrimitiveEventField<Double>(name)
class LongListEventField(name: String) : PrimitiveEventField<List<Long>>(name)
class ClassEventField(name: String) : PrimitiveEventField<Class<*>?>(name)
class StringListEventField(name: String) : PrimitiveEventField<List<String>>(name)
class LanguageListEventField(name: String) : PrimitiveEventField<List<Language>>(name)

class ObjectEventData(vararg val values: EventPair<*>)

class ObjectListEventField(override val name: String, vararg val fields: EventField<*>) : EventField<List<ObjectEventData>>()

object EventFields {
  @JvmField val AnonymizedId: StringEventField = StringEventField("anonymous_id")
  @JvmField val DurationMs: LongEventField = LongEventField("duration_ms")
  @JvmField val Enabled: BooleanEventField = BooleanEventField("enabled")

  @JvmField val Version: StringEventField = StringEventField("version")
  @JvmField val Language: PrimitiveEventField<Language?> = PrimitiveEventField("lang")
  @JvmField val PluginInfo: PrimitiveEventField<com.intellij.internal.statistic.utils.PluginInfo> = PrimitiveEventField("plugin")

  /**
   * Values of these fields are not rounded in this stub, unlike the IDE's rounded fields, which
   * round each value to a power of two before it is logged.
   */
  @JvmStatic fun RoundedInt(name: String): IntEventField = IntEventField(name)
  @JvmStatic fun RoundedLong(name: String): LongEventField = LongEventField(name)
  /**
   * The rule class here, and the allowed values and regexps below, are ignored, unlike the IDE,
   * which rejects a value that fails them.
   */
  @JvmStatic fun StringValidatedByCustomRule(name: String, ruleClass: Class<*>): StringEventField = StringEventField(name)
  @JvmField val AnonymizedPath: StringEventField = StringEventField("file_path")
  @JvmField val defaultEnumTransform: (Any) -> String = { it.toString() }
  @JvmStatic fun Int(name: String, description: String? = null): IntEventField = IntEventField(name)
  @JvmStatic fun Long(name: String, description: String? = null): LongEventField = LongEventField(name)
  @JvmStatic fun Boolean(name: String, description: String? = null): BooleanEventField = BooleanEventField(name)
  @JvmStatic fun Double(name: String, description: String? = null): DoubleEventField = DoubleEventField(name)
  @JvmStatic fun LongList(name: String, description: String? = null): LongListEventField = LongListEventField(name)
  @JvmStatic fun StringList(name: String, allowedValues: List<String>, description: String? = null): StringListEventField = StringListEventField(name)
  @JvmStatic fun String(name: String, allowedValues: List<String>): StringEventField = StringEventField(name)
  @JvmStatic fun Class(name: String): ClassEventField = ClassEventField(name)
  @JvmStatic fun LanguagesList(name: String): LanguageListEventField = LanguageListEventField(name)
  @JvmStatic fun StringValidatedByRegexpReference(name: String, regexpRef: String, description: String? = null): StringEventField = StringEventField(name)
  @JvmStatic fun StringValidatedByInlineRegexp(name: String, regexp: String, description: String? = null): StringEventField = StringEventField(name)
  inline fun <reified T : Enum<*>> Enum(name: String): EnumEventField<T> = EnumEventField(name)
}

/** An event with any of its declared fields. */
class VarargEventId(val eventId: String, vararg val fields: EventField<*>) {
  /**
   * Logging does nothing in this stub, unlike the IDE, which records the event.
   */
  fun log(vararg pairs: EventPair<*>) {}
  fun log(project: Project?, vararg pairs: EventPair<*>) {}
  fun log(pairs: List<EventPair<*>>) {}
  fun metric(vararg pairs: EventPair<*>): MetricEvent = MetricEvent(eventId, pairs.toList())
  fun metric(pairs: List<EventPair<*>>): MetricEvent = MetricEvent(eventId, pairs)
}

typealias EventId1<T> = com.intellij.internal.statistic.eventLog.EventId1<T>
typealias EventId2<T1, T2> = com.intellij.internal.statistic.eventLog.EventId2<T1, T2>
