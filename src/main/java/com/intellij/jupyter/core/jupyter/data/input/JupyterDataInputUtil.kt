package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.lang.Language
import com.intellij.lang.LanguageNamesValidation
import com.intellij.openapi.project.Project
import java.nio.file.Files
import kotlin.io.path.extension

object JupyterDataInputUtil {

  /**
   * Generates a data input cell for a single data input entry.
   */
  fun generateCell(
    notebookFile: BackedNotebookVirtualFile,
    project: Project,
    fileData: JupyterDataInputPathWithVariableName,
    generationContext: DataInputCodeGenerationContext,
  ): String {
    // Wraps the entry in a one-element list and joins the result with newlines; the result is
    // empty when the path is not a regular file or no handler accepts its extension.
    return generateCells(notebookFile, project, listOf(fileData), generationContext).joinToString("\n")
  }

  /**
   * Generates multiple data input cells for a list of data input entries.
   *
   * @param notebookFile the notebook virtual file
   * @param project the current project
   * @param fileListData a list of file data entries containing paths and variable names
   * @param generationContext the context providing information about code generation
   * @return a list of generated cell strings for each data input entry
   */
  fun generateCells(
    notebookFile: BackedNotebookVirtualFile,
    project: Project,
    fileListData: List<JupyterDataInputPathWithVariableName>,
    generationContext: DataInputCodeGenerationContext,
  ): List<String> {
    // Non-regular paths such as directories or missing files are dropped, and the rest are grouped
    // by lower-cased extension, so "a.CSV" and "b.csv" share one handler lookup and one index
    // sequence.
    val extensionByFile = fileListData
      .asSequence()
      .filter { Files.isRegularFile(it.path) }
      .groupBy { it.path.extension.lowercase() }

    val generatedCells = mutableListOf<String>()
    val notebook = notebookFile.notebook
    // Output follows group order, not input order; an extension with no applicable handler
    // contributes no cells.
    extensionByFile.forEach { (ext, files) ->
      val handler = TableDataFileDropHandler.findApplicable(notebook, ext) ?: return@forEach

      // The index counts from zero within each extension group, so two CSV files and one Parquet
      // file get indexes 0, 1 and 0.
      generatedCells.addAll(
        files.mapIndexed { index, (file, name) ->
          handler.generateCellCode(
            TableDataFileDropHandlerContext(
              notebookFile,
              ext,
              project,
              file.toFile(),
              generationContext,
              index,
              name
            )
          )
        }
      )
    }

    return generatedCells
  }

  /**
   * Uses the naming rules registered for the given language; the project may be null.
   */
  fun isValidIdentifier(value: String, project: Project?, language: Language): Boolean {
    val validator = LanguageNamesValidation.forLanguage(language)
    return validator.isIdentifier(value, project)
  }

}
