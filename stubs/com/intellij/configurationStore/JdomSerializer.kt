// Stand-in for the IDE's settings serializer service: its default filter writes every property.
package com.intellij.configurationStore

import com.intellij.util.xmlb.SerializationFilter

interface JdomSerializer {
  val defaultSerializationFilter: SerializationFilter
}

val jdomSerializer: JdomSerializer = object : JdomSerializer {
  override val defaultSerializationFilter: SerializationFilter = SerializationFilter { _, _ -> true }
}
