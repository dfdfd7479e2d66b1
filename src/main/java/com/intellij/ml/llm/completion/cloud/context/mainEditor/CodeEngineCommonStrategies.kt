/*
 * Builds context-collection strategies for cloud completion, each wrapped in an anonymous
 * CodeEngineContextCollectorAdapter. Each factory captures its language set and configuration. The
 * returned adapter then builds a fresh strategy for every CloudCompletionRequest in the suspending
 * createStrategy. Workspace, editor activity and repo map providers are built from the request's
 * project, while the language, file system and document providers are shared objects.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import ai.grazie.code.features.common.completion.context.strategy.FullLineRagStrategyConfiguration
import ai.grazie.code.features.common.completion.context.strategy.IntersectionOverUnionStrategyConfiguration
import ai.grazie.code.features.common.completion.context.strategy.fullLineRagStrategy
import ai.grazie.code.features.common.completion.context.strategy.intersectionOverUnionStrategy
import ai.grazie.code.files.model.LanguageSet
import ai.jetbrains.code.features.repomap.RepoMap
import ai.jetbrains.code.features.repomap.completion.context.strategy.SimilarPlacesByRepomapStrategyConfiguration
import ai.jetbrains.code.features.repomap.completion.context.strategy.similarPlacesByRepomapStrategy
import com.intellij.ml.llm.codeEngine.IJEditorActivityProvider
import com.intellij.ml.llm.codeEngine.IJFileSystemProvider
import com.intellij.ml.llm.codeEngine.IJLanguageProvider
import com.intellij.ml.llm.codeEngine.IJProjectDocumentProvider
import com.intellij.ml.llm.codeEngine.IJProjectWorkspaceProvider
import com.intellij.ml.llm.codeEngine.IJVirtualPath
import com.intellij.ml.llm.codeEngine.repomap.everything.RepoMapOnAllReferencesService
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.openapi.components.service
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

object CodeEngineCommonStrategies {
  /**
   * FullLineRagStrategyConfiguration.custom() is called anew on each call to this factory that
   * omits the configuration argument.
   */
  fun fullLineRag(
    queriedLanguages: LanguageSet,
    configuration: FullLineRagStrategyConfiguration = FullLineRagStrategyConfiguration.custom()
  ) = object : CodeEngineContextCollectorAdapter() {
    override val id = "FullLineRag"
    // Only this adapter overrides maxFiles; the other two keep the value inherited from the
    // adapter.
    override val maxFiles = 12

    // The StarCoder encoder is requested from its service each time a strategy is created, rather
    // than being held by the adapter.
    override suspend fun createStrategy(request: CloudCompletionRequest) =
      fullLineRagStrategy(
        languages = queriedLanguages,
        languageProvider = IJLanguageProvider,
        fileSystem = IJFileSystemProvider.ReadOnly,
        workspace = IJProjectWorkspaceProvider(request.project),
        activityProvider = IJEditorActivityProvider(request.project),
        documentProvider = IJProjectDocumentProvider,
        encoder = StarCoderEncoderService.getInstance().getOrLoad(),
        configuration = configuration,
      )
  }

  fun intersectionOverUnion(
    queriedLanguages: LanguageSet,
    configuration: IntersectionOverUnionStrategyConfiguration = IntersectionOverUnionStrategyConfiguration(),
  ) = object : CodeEngineContextCollectorAdapter() {
    override val id = "IntersectionOverUnion"

    // Every argument after languages is positional, so the order must match the parameter list of
    // intersectionOverUnionStrategy.
    override suspend fun createStrategy(request: CloudCompletionRequest) =
      intersectionOverUnionStrategy(
        languages = queriedLanguages,
        IJLanguageProvider,
        IJFileSystemProvider.ReadOnly,
        IJProjectWorkspaceProvider(request.project),
        IJProjectDocumentProvider,
        configuration,
      )
  }

  fun repomap(
    configuration: SimilarPlacesByRepomapStrategyConfiguration = SimilarPlacesByRepomapStrategyConfiguration()
  ) = object : CodeEngineContextCollectorAdapter() {
    override val id = "Repomap"

    // Returns a lambda rather than the map, so repoMap is read from the project service only when
    // the strategy invokes it. If repoMap is still null at that point, error throws
    // IllegalStateException.
    private fun repoMapProvider(request: CloudCompletionRequest): () -> RepoMap<IJVirtualPath, SmartPsiElementPointer<out PsiElement>> = {
      request.project.service<RepoMapOnAllReferencesService>().repoMap ?: error("RepoMap is not initialized")
    }

    // Passes IJFileSystemProvider.Read here, unlike the ReadOnly provider given to the other two
    // strategies.
    override suspend fun createStrategy(request: CloudCompletionRequest) =
      similarPlacesByRepomapStrategy(
        fileSystem = IJFileSystemProvider.Read,
        workspace = IJProjectWorkspaceProvider(request.project),
        repoMapProvider(request),
        documentProvider = IJProjectDocumentProvider,
        configuration = configuration,
      )
  }
}
