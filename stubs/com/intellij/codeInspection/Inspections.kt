// Stand-in for the IDE's local inspection API: tools, the problems they report and their quick fixes.
package com.intellij.codeInspection

import com.intellij.codeInspection.options.OptPane
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

/**
 * Tools build visitors that report into a ProblemsHolder, which turns each report into a
 * GENERIC_ERROR_OR_WARNING descriptor and keeps it in order. A descriptor's file range is its
 * element range shifted by the element's start, so (1,4) on an element at 10 gives (11,14).
 * getInstance builds a new manager on each call, unlike the IDE's per-project service.
 */
abstract class InspectionProfileEntry {
  /** The tool's id: plugin.xml's shortName, else the class name without "Inspection". */
  open val shortName: String get() = javaClass.simpleName.removeSuffix("Inspection")
  open val id: String get() = shortName
  open fun getOptionsPane(): OptPane = OptPane.pane()
}

abstract class LocalInspectionTool : InspectionProfileEntry() {
  open fun runForWholeFile(): Boolean = false
  open fun checkFile(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? = null
  open fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = PsiElementVisitor()
}

enum class ProblemHighlightType { GENERIC_ERROR_OR_WARNING, GENERIC_ERROR, WARNING, WEAK_WARNING, INFORMATION, LIKE_UNUSED_SYMBOL, ERROR, LIKE_UNKNOWN_SYMBOL, WRONG_REFERENCE, LIKE_DEPRECATED }

interface CommonProblemDescriptor {
  val descriptionTemplate: String
  val fixes: Array<out LocalQuickFix>?
}

/** A problem on [psiElement]; [textRangeInElement] null means the whole element. */
class ProblemDescriptor(
  val psiElement: PsiElement,
  val textRangeInElement: TextRange?,
  override val descriptionTemplate: String,
  val highlightType: ProblemHighlightType,
  val isOnTheFly: Boolean,
  override val fixes: Array<out LocalQuickFix>?,
) : CommonProblemDescriptor {
  /** The problem's range in its file. */
  val textRange: TextRange
    get() = textRangeInElement?.shiftRight(psiElement.textRange.startOffset) ?: psiElement.textRange
}

interface LocalQuickFix {
  fun getFamilyName(): String
  fun getName(): String = getFamilyName()
  fun applyFix(project: Project, descriptor: ProblemDescriptor)
}

class InspectionManager private constructor(val project: Project) {
  fun createProblemDescriptor(element: PsiElement, rangeInElement: TextRange?, description: String, highlightType: ProblemHighlightType,
                              onTheFly: Boolean, vararg fixes: LocalQuickFix): ProblemDescriptor =
    ProblemDescriptor(element, rangeInElement, description, highlightType, onTheFly, fixes)

  fun createProblemDescriptor(element: PsiElement, description: String, fix: LocalQuickFix?, highlightType: ProblemHighlightType,
                              onTheFly: Boolean): ProblemDescriptor =
    ProblemDescriptor(element, null, description, highlightType, onTheFly, listOfNotNull(fix).toTypedArray())

  companion object {
    @JvmStatic fun getInstance(project: Project): InspectionManager = InspectionManager(project)
  }
}

class ProblemsHolder(val manager: InspectionManager, val file: PsiFile, val isOnTheFly: Boolean) {
  val results: MutableList<ProblemDescriptor> = mutableListOf()
  val project: Project get() = manager.project

  fun registerProblem(descriptor: ProblemDescriptor) { results += descriptor }
  fun registerProblem(element: PsiElement, description: String, vararg fixes: LocalQuickFix) =
    registerProblem(manager.createProblemDescriptor(element, null, description, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly, *fixes))
  fun registerProblem(element: PsiElement, range: TextRange?, description: String, vararg fixes: LocalQuickFix) =
    registerProblem(manager.createProblemDescriptor(element, range, description, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly, *fixes))
}
