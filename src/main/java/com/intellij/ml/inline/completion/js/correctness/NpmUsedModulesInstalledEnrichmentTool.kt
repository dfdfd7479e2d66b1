/*
 * Pairs the npm installed-modules inspection with the shared unresolved-references enrichment
 * base, handing it the language kit as well.
 */
package com.intellij.ml.inline.completion.js.correctness

import com.intellij.lang.javascript.modules.NpmUsedModulesInstalledInspection
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit

internal class NpmUsedModulesInstalledEnrichmentTool(kit: MLCompletionLanguageKit) :
  JSDialectUnresolvedReferencesEnrichmentToolBase(kit, NpmUsedModulesInstalledInspection())
