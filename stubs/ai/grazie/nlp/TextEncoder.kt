// Stand-in for the vendor's tokenizer library: a text encoder that splits text into word, number, space and symbol pieces.
package ai.grazie.model.nlp.encoder

interface TextEncoder {
  fun encode(text: String): List<Int>
  fun count(text: String): Int = encode(text).size
}
