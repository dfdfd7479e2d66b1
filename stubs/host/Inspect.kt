// The start's `inspect FILE` command: runs the registered local inspections on FILE as editor highlighting would and prints each problem with its range and fixes.
package host

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun inspect(project: Project, args: List<String>) {
  if (args.size != 1) throw UsageException("usage: PROJECT_DIR inspect FILE")
  val file = LocalFileSystem.getInstance().findFileByIoFile(projectFile(project, args[0]))
    ?: throw UsageException("no such file: ${args[0]}")
  val psiFile = PsiManager.getInstance(project).findFile(file) ?: throw UsageException("not a text file: ${args[0]}")
  val document = FileDocumentManager.getInstance().getDocument(file)!!
  val manager = InspectionManager.getInstance(project)
  var found = 0
  for (tool in InspectionProjectProfileManager.getInstance(project).currentProfile.localTools) {
    val problems: List<ProblemDescriptor> = withContext(Dispatchers.Default) {
      // Unlike the IDE's highlighting, this stub passes no inspection session to buildVisitor and
      // never calls the tool's inspectionStarted or inspectionFinished. A tool whose checkFile
      // gives null gets its visitor walked over every element reached through children.
      tool.checkFile(psiFile, manager, true)?.toList() ?: ProblemsHolder(manager, psiFile, true).also { holder ->
        val visitor = tool.buildVisitor(holder, true)
        fun walk(element: PsiElement) { element.accept(visitor); element.children.forEach { walk(it) } }
        walk(psiFile)
      }.results
    }
    for (problem in problems) {
      found++
      val range = problem.textRange
      val line = document.getLineNumber(range.startOffset)
      val column = range.startOffset - document.getLineStartOffset(line)
      println("${file.name}:${line + 1}:${column + 1} [${range.startOffset}-${range.endOffset}] ${tool.shortName}: ${problem.descriptionTemplate}")
      println("  text: ${document.getText(range).lines().first()}")
      problem.fixes.orEmpty().forEach { println("  fix: ${it.getName()}") }
    }
  }
  if (found == 0) println("No problems in ${file.name}")
}
