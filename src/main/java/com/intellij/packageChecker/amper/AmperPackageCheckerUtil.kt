/*
 * Converts Amper dependency notations into package-checker packages and PSI-backed declarations.
 * Every path goes through the same colon-splitting parser, and any notation with fewer than three
 * parts is skipped. The PSI path reads each dependency value under a read action, taking the text
 * from a single invocation argument, a string literal or the enclosing property name. Per-file
 * results are cached, and a link-following variant also scans the module's template files.
 */
package com.intellij.packageChecker.amper

import com.intellij.amper.codeInsight.findAllDependenciesValues
import com.intellij.amper.findAmperModuleForModuleFile
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.lang.AmperInvocationElement
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.amper.project.entities.AmperModel
import com.intellij.java.library.MavenCoordinates
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.workspaceModel.ide.toPath
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

fun createPackage(
  project: Project,
  dependency: AmperModel.Fragment.Notation.MavenDependency
): Package? {
  // A dependency whose coordinates have fewer than three parts produces no package.
  val coordinates = parseCoordinates(dependency.coordinates) ?: return null
  return Package.create(project, PackageType.maven, coordinates.groupId, coordinates.artifactId, coordinates.version)
}

/**
 * The result is cached on the PSI file and recomputed after any change to the project root model,
 * the Amper files tracker or the file itself. Only this file is scanned, not its templates.
 */
fun getOrFindDeclaredDependenciesInFileOnly(psiFile: PsiFile): List<PackageDeclaration> =
  CachedValuesManager.getCachedValue(psiFile) {
    CachedValueProvider.Result.create(findDeclaredDependenciesInFile(psiFile), ProjectRootManager.getInstance(psiFile.project), AmperFilesModificationTracker.getInstance(psiFile.project), psiFile)
  }

/**
 * Declarations from the build file come first, followed by those from each template the module
 * lists, in that order. Templates with no virtual file or PSI are skipped.
 */
internal fun findDeclaredDependenciesFollowingLinks(project: Project, buildFile: VirtualFile): List<PackageDeclaration> {
  val dependencyElements = mutableListOf<PackageDeclaration>()
  val file = runReadAction { buildFile.findPsiFile(project) } ?: return emptyList()
  val declarationInBuildFile = findDeclaredDependenciesInFile(file)
  dependencyElements.addAll(declarationInBuildFile)
  // When no Amper module is found, the result is empty, including the declarations already taken
  // from the build file.
  val module = findAmperModuleForModuleFile(project, buildFile) ?: return emptyList()
  val templatePaths = module.templates.map { it.toPath() }
  templatePaths.forEach { templatePath ->
    val templateFile = VfsUtil.findFile(templatePath, false) ?: return@forEach
    val templatePsiFile = runReadAction {
      templateFile.findPsiFile(project)
    } ?: return@forEach
    dependencyElements.addAll(findDeclaredDependenciesInFile(templatePsiFile))
  }
  return dependencyElements
}

private fun findDeclaredDependenciesInFile(file: PsiFile): List<PackageDeclaration> {
  val result = mutableListOf<PackageDeclaration>()
  // The whole PSI traversal runs inside one read action, and the list is returned after it ends.
  runReadAction {
    val dependenciesInFile = file.findAllDependenciesValues()
    dependenciesInFile.forEach { dependency ->
      // A single-argument invocation is read from its argument first, otherwise from the element itself
      val value = when (dependency) {
        is AmperInvocationElement -> {
          // An invocation with zero or several arguments yields null here and falls through to the
          // generic handling below.
          val value: PsiElement? = dependency.invocationExpression.arguments.singleOrNull()
          if (value == null) {
            null
          }
          else {
            // The reference text is resolved in order. A name ending in App is kept as the product
            // type value whose form is the prefix plus "/app", if such a type exists. Otherwise a
            // known platform name is kept. Otherwise a $-prefixed reference is kept, provided it
            // is not nested inside another reference.
            val referenceText = (value as? AmperReferenceExpression)?.let { reference ->
              reference.text.takeIf { it.endsWith("App") }?.let { text ->
                ProductType.Companion.values().firstOrNull { "${text.removeSuffix("App")}/app" == it.value }?.value
              } ?: reference.text.takeIf { Platform.get(it) != null }
              ?: reference.text.takeIf { it.startsWith("$") && reference.parent !is AmperReferenceExpression }
            }
            referenceText ?: run {
              // The walker is chosen by PSI language, and a leaf token counts through its parent.
              val walker: JsonLikePsiWalker? = when {
                value is YAMLPsiElement || (value is LeafPsiElement && value.parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
                value is AmperElement || (value is LeafPsiElement && value.parent is AmperElement) -> AmperJsonLikePsiWalker
                else -> null
              }
              // Only string literals are unquoted, so a quoted "a:b:1" becomes a:b:1.
              walker?.createValueAdapter(value)?.takeIf { it.isStringLiteral }?.let { StringUtil.unquoteString(it.delegate.text) }
            }
          }
        }
        else -> null
      } ?: run {
        // This fallback runs when the element is not an invocation or when the invocation path
        // produced nothing.
        val walker: JsonLikePsiWalker? = when {
          dependency is YAMLPsiElement || (dependency is LeafPsiElement && dependency.parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
          dependency is AmperElement || (dependency is LeafPsiElement && dependency.parent is AmperElement) -> AmperJsonLikePsiWalker
          else -> null
        }
        if (walker == null) {
          null
        }
        else {
          val adapter = walker.createValueAdapter(dependency)?.takeIf { it.isStringLiteral }
          // A non-literal value falls back to the name of the enclosing property, which covers
          // dependencies written as keys.
          adapter?.let { StringUtil.unquoteString(it.delegate.text) } ?: walker.getParentPropertyAdapter(dependency)?.name
        }
      } ?: return@forEach
      val coordinates = parseCoordinates(value) ?: return@forEach
      result.add(
        PackageDeclaration(
          file.project.let { project ->
            Package.create(
              project,
              PackageType.maven,
              coordinates.groupId,
              coordinates.artifactId,
              coordinates.version
            )
          },
          dependency,
          null,
        )
      )
    }
  }
  return result
}

/**
 * The string is split on every colon. For example, "org.example:lib:1.0" gives group org.example,
 * artifact lib and version 1.0, while "org.example:lib" gives null. A fourth part becomes the
 * classifier, and any further parts are ignored.
 */
private fun parseCoordinates(coordinates: String): MavenCoordinates? {
  val parts = coordinates.split(":")
  if (parts.size < 3) {
    return null
  }
  return MavenCoordinates(
    groupId = parts[0],
    artifactId = parts[1],
    version = parts[2],
    classifier = if (parts.size > 3) parts[3] else null,
  )
}
