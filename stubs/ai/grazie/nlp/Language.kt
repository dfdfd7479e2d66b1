// Stand-in for the vendor's natural-language library: the natural languages a text task may be asked in.
package ai.grazie.nlp.langs

enum class Language(val iso: String) {
  ENGLISH("en")
}
