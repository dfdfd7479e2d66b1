// Stand-in for the Amper plug-in's JSON-like walker.
package com.intellij.amper.langImpl.adapter

import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker

object AmperJsonLikePsiWalker : JsonLikePsiWalker
