// Stand-in for the vendor's utility library: typed request attributes.
package ai.grazie.utils.attributes

class Attributes(val values: Map<String, Value> = emptyMap()) {
  fun put(key: String, value: Value): Attributes = Attributes(values + (key to value))

  sealed class Value {
    data class Double(val value: kotlin.Double) : Value()
  }
}
