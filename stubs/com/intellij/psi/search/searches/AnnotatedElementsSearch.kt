// Stand-in for the IDE's search of the classes that carry an annotation, over the project's Java sources.
package com.intellij.psi.search.searches

import com.intellij.psi.JavaSources
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope

/** Results handed one by one to a processor that returns false to stop. */
class Query<T>(private val results: () -> List<T>) {
  fun forEach(processor: (T) -> Boolean): Boolean = results().all(processor)
}

object AnnotatedElementsSearch {
  @JvmStatic
  fun searchPsiClasses(annotationClass: PsiClass, scope: GlobalSearchScope): Query<PsiClass> =
    Query { JavaSources.classes(scope.project).filter { it.getAnnotation(annotationClass.qualifiedName!!) != null } }
}
