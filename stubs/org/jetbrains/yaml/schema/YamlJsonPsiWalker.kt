// Stand-in for the YAML plug-in's JSON-like walker.
package org.jetbrains.yaml.schema

import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker

class YamlJsonPsiWalker private constructor() : JsonLikePsiWalker {
  companion object {
    @JvmField val INSTANCE = YamlJsonPsiWalker()
  }
}
