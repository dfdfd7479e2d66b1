/*
 * Finds controller and service classes in the current project and wraps them as SpringComponents.
 * Both finders go through findClassesWithAnnotation, which resolves the annotation class and
 * collects annotated classes in project scope up to MAX_COMPONENTS_LIMIT. It then drops interfaces
 * and abstract classes, and each finder caps its own result at the same limit.
 */
package com.intellij.ml.llm.javaee.spring.completion.context

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiModifier
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.AnnotatedElementsSearch

internal class SpringComponentsFinder(private val project: Project) {
  
  companion object {
    private const val MAX_COMPONENTS_LIMIT = 6
  }

  suspend fun findControllers(): List<SpringComponents.Controller> {
    val controllers = findClassesWithAnnotation(SpringComponentAnnotations.CONTROLLER.annotationName)
    val restControllers = findClassesWithAnnotation(SpringComponentAnnotations.REST_CONTROLLER.annotationName)
    
    // distinct keeps a class carrying both annotations only once; up to six from each search can
    // merge before the final cap.
    return (controllers + restControllers)
      .distinct()
      .map { SpringComponents.Controller(it) }
      .take(MAX_COMPONENTS_LIMIT)
  }

  suspend fun findServices(): List<SpringComponents.Service> {
    return findClassesWithAnnotation(SpringComponentAnnotations.SERVICE.annotationName)
      .map { SpringComponents.Service(it) }
      .take(MAX_COMPONENTS_LIMIT)
  }

  private suspend fun findClassesWithAnnotation(annotationQualifiedName: String): List<PsiClass> {
    val psiFacade = JavaPsiFacade.getInstance(project)
    val pc = readAction {
      // Resolved in all scope so an annotation from a library is found; if it is absent, no search
      // runs.
      psiFacade.findClass(annotationQualifiedName, GlobalSearchScope.allScope(project))
    } ?: return emptyList()
    

    // Collect annotated classes, stopping once the limit is reached
    val classes = mutableListOf<PsiClass>()
    AnnotatedElementsSearch.searchPsiClasses(pc, GlobalSearchScope.projectScope(project))
      .forEach {
        classes.add(it)
        // Returning false stops the search, so at most six classes are collected and the later
        // filter can leave fewer.
        classes.size < MAX_COMPONENTS_LIMIT
      }
    
    // Reading PSI properties of the collected classes requires read access.
    return readAction {
      classes.filter { !it.isInterface && !it.hasModifierProperty(PsiModifier.ABSTRACT) }
        .distinct()
    }
  }
}
