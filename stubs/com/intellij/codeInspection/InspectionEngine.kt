// Stand-in for the IDE's inspection engine: runs local inspections' visitors over elements of a file and collects their problems.
package com.intellij.codeInspection

import com.intellij.codeInspection.ex.LocalInspectionToolWrapper
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.util.PairProcessor

/**
 * Runs each wrapper's visitor over every given element, and calls checkFile only when the file
 * itself is among them. Problems the callback rejects are dropped. The priority range, injected
 * PSI, suppression and indicator are ignored here.
 */
object InspectionEngine {
  /** Runs each tool over the elements of [file] in [restrictRange]; only tools that found problems are in the map. */
  @JvmStatic
  fun inspectEx(
    toolWrappers: List<LocalInspectionToolWrapper>, file: PsiFile, restrictRange: TextRange, priorityRange: TextRange,
    isOnTheFly: Boolean, inspectInjectedPsi: Boolean, ignoreSuppressedElements: Boolean, indicator: ProgressIndicator?,
    foundDescriptorCallback: PairProcessor<in LocalInspectionToolWrapper, in ProblemDescriptor>,
  ): Map<LocalInspectionToolWrapper, List<ProblemDescriptor>> =
    inspectElements(toolWrappers, file, restrictRange, ignoreSuppressedElements, isOnTheFly, indicator,
                    SyntaxTraverser.psiTraverser(file).onRange(restrictRange).toList(), foundDescriptorCallback)

  @JvmStatic
  fun inspectElements(
    toolWrappers: List<LocalInspectionToolWrapper>, file: PsiFile, restrictRange: TextRange, ignoreSuppressedElements: Boolean,
    isOnTheFly: Boolean, indicator: ProgressIndicator?, elements: List<PsiElement>,
    foundDescriptorCallback: PairProcessor<in LocalInspectionToolWrapper, in ProblemDescriptor>,
  ): Map<LocalInspectionToolWrapper, List<ProblemDescriptor>> {
    val manager = InspectionManager.getInstance(file.project)
    val result = LinkedHashMap<LocalInspectionToolWrapper, List<ProblemDescriptor>>()
    for (wrapper in toolWrappers) {
      val holder = ProblemsHolder(manager, file, isOnTheFly)
      val visitor = wrapper.tool.buildVisitor(holder, isOnTheFly)
      elements.forEach { it.accept(visitor) }
      if (file in elements) wrapper.tool.checkFile(file, manager, isOnTheFly)?.forEach(holder::registerProblem)
      val found = holder.results.filter { foundDescriptorCallback.process(wrapper, it) }
      if (found.isNotEmpty()) result[wrapper] = found
    }
    return result
  }
}
