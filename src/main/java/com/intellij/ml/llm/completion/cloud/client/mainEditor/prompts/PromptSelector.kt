/*
 * Chooses the prompt factory for an optional third-party model profile by matching substrings of
 * its lowercased profile id. With no profile, or no match, it uses the stable-code template.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId

internal fun factoryOf(fim: FimTemplate): FimPromptFactory = object : FimPromptFactory {
  override val fimTemplate: FimTemplate = fim
}

internal fun selectFactoryFor(profile: ThirdPartyLLMProfileId?): PromptFactory {
  if (profile == null) return factoryOf(stableCodeFim)

  val llm = profile.profileId.lowercase()
  // Checks run in order and the first match wins, so an id containing both "mellum" and
  // "codestral" gets MellumPromptFactory.
  if (llm.contains("mellum")) return MellumPromptFactory
  if (llm.contains("qwen") && llm.contains("coder")) return QwenCoderPromptFactory
  return when {
    "codestral" in llm -> CodestralPromptFactory
    "seed" in llm && "coder" in llm -> factoryOf(seedCoderFim)
    "codegemma" in llm -> factoryOf(codeGemmaFim)
    "codellama" in llm -> factoryOf(codeLlamaFim)
    "deepseek" in llm -> factoryOf(deepSeekFim)
    else -> factoryOf(stableCodeFim)
  }
}
