/*
 * Holds the plugin-wide settings together with one LangState per available language, and converts
 * them to and from a JDOM element. The plain fields go through the default XML serializer. Each
 * language state is written as its own child element, tagged with a language_id attribute and
 * limited to values that differ from that language's defaults.
 */
package org.jetbrains.completion.full.line.settings

import com.intellij.configurationStore.jdomSerializer
import com.intellij.util.xmlb.SkipDefaultsSerializationFilter
import com.intellij.util.xmlb.XmlSerializer.deserialize
import com.intellij.util.xmlb.XmlSerializer.deserializeInto
import com.intellij.util.xmlb.XmlSerializer.serialize
import org.jdom.Element
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter

data class GeneralState @ApiStatus.Internal constructor(
  var enable: Boolean = isEnabledByDefault(),
  var enableInIntegrationTest: Boolean = false,
  var abortComputationAfterMs: Int = 10_000,
  var silentComputationAfterMs: Int = 1_000,
  var maxSimultaneouslyPipelines: Int = 2,
) {
  /**
   * Each available language starts with its supporter's built state, and construction fails if a
   * language has no supporter.
   */
  var langStates: HashMap<String, LangState> = HashMap<String, LangState>().also {
    FullLineSettings.availableLanguages.forEach { lang ->
      it[lang.id] = FullLineLanguageSupporter.getInstance(lang)?.buildState()
                    ?: error("Language ${lang.displayName} is not supported")
    }
  }
    // Languages that became available later get a state on first access
    get() {
      // Languages missing from the map get a state here, falling back to a plain LangState instead
      // of failing.
      FullLineSettings.availableLanguages.filter { !field.containsKey(it.id) }.forEach { lang ->
        field[lang.id] = FullLineLanguageSupporter.getInstance(lang)?.buildState() ?: LangState()
      }
      return field
    }

  fun serialize(): Element {
    val stateElement = serialize(this, jdomSerializer.defaultSerializationFilter)
    // The generic serializer's langStates entry is dropped because language states are written
    // separately below.
    stateElement.children.removeIf { it.getAttributeValue("name") == GeneralState::langStates.name }
    // A fresh instance provides per-language defaults, so an unchanged language yields an empty
    // element and is skipped.
    val defaultState = GeneralState()
    langStates.forEach { (lang, langState) ->
      serialize(
        langState,
        SkipDefaultsSerializationFilter(defaultState.langStates[lang] ?: LangState()),
      ).takeIf { !it.isEmpty }?.let { langElement ->
        langElement.setAttribute(LANGUAGE_ID_ATTRIBUTE, lang)
        stateElement.addContent(langElement)
      }
    }
    return stateElement
  }

  fun deserialize(element: Element): GeneralState {
    val resultState = deserialize(element, GeneralState::class.java)
    // The generic deserializer does not rebuild language states, so the result takes this
    // instance's map and overlays it from the child elements.
    resultState.langStates = langStates

    element.children.filter { it.name == LangState::class.java.simpleName }
      .forEach { element: Element ->
        val lang = element.getAttributeValue(LANGUAGE_ID_ATTRIBUTE)
        // An existing state is updated in place; an unknown id gets a fresh LangState.
        val langState = langStates[lang] ?: LangState()
        deserializeInto(langState, element)
        resultState.langStates[lang] = langState
      }

    return resultState
  }
}
