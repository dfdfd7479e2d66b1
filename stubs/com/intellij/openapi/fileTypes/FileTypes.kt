// Stand-in for the IDE's file types: a file type by extension, each with its language.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile

interface FileType {
  val name: String
  val description: String get() = name
  val defaultExtension: String get() = ""
  val icon: javax.swing.Icon? get() = null
  val isBinary: Boolean get() = false
  val isReadOnly: Boolean get() = false
  val displayName: String get() = name
}

open class LanguageFileType(val language: Language, override val name: String = language.id, override val defaultExtension: String = "") : FileType {
  override fun toString(): String = name
}

class PlainTextFileType private constructor() : LanguageFileType(PlainTextLanguage.INSTANCE, "PLAIN_TEXT", "txt") {
  companion object {
    @JvmField val INSTANCE = PlainTextFileType()
  }
}

class UnknownFileType private constructor() : FileType {
  override val name: String = "UNKNOWN"
  override val isBinary: Boolean = true

  companion object {
    @JvmField val INSTANCE = UnknownFileType()
  }
}

class PlainTextLanguage private constructor() : Language("TEXT") {
  override val displayName: String get() = "Plain text"

  companion object {
    @JvmField val INSTANCE = PlainTextLanguage()
  }
}

class FileTypeManager private constructor() {
  private val byName = java.util.concurrent.ConcurrentHashMap<String, FileType>()

  /** Extensions of the languages that the host knows, with the id of their language. */
  private val extensions = mapOf(
    "py" to "Python", "kt" to "kotlin", "kts" to "kotlin", "java" to "JAVA", "js" to "JavaScript", "ts" to "TypeScript",
    "jsx" to "JSX Harmony", "tsx" to "TypeScript JSX", "go" to "go", "rs" to "Rust", "rb" to "ruby", "php" to "PHP",
    "cs" to "C#", "c" to "ObjectiveC", "h" to "ObjectiveC", "cpp" to "ObjectiveC", "css" to "CSS", "scss" to "SCSS", "sass" to "SASS",
    "html" to "HTML", "xml" to "XML", "json" to "JSON", "yaml" to "yaml", "yml" to "yaml", "sql" to "SQL",
    "md" to "Markdown", "ipynb" to "Jupyter", "toml" to "TOML", "scala" to "Scala", "swift" to "Swift", "sh" to "Shell Script",
    "tf" to "HCL-Terraform", "rbs" to "RBS", "txt" to "TEXT", "mod" to "go.mod", "iml" to "XML",
    "cshtml" to "Razor", "razor" to "Razor",
  )

  fun getFileTypeByExtension(extension: String): FileType {
    if (extension.lowercase() == "iml") return com.intellij.ide.highlighter.ModuleFileType.INSTANCE
    if (extension.lowercase() == "ipynb") return com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
    // An extension missing from the table gives plain text here, and only an empty one gives
    // UnknownFileType; the IDE gives UnknownFileType for any extension that no file type
    // registers.
    val id = extensions[extension.lowercase()] ?: return if (extension.isEmpty()) UnknownFileType.INSTANCE else PlainTextFileType.INSTANCE
    if (id == "TEXT") return PlainTextFileType.INSTANCE
    return byName.getOrPut(id) { LanguageFileType(Language.findLanguageByID(id)!!, id, extension) }
  }

  fun getFileTypeByFileName(fileName: String): FileType = getFileTypeByExtension(fileName.substringAfterLast('.', ""))
  fun getFileTypeByFile(file: VirtualFile): FileType = getFileTypeByFileName(file.name)
  /**
   * Finds only the language types that an extension lookup has already made, so PLAIN_TEXT,
   * UNKNOWN and languages not yet looked up give null here, unlike the IDE, which finds every
   * registered type by name.
   */
  fun findFileTypeByName(name: String): FileType? = byName[name]
  val registeredFileTypes: Array<FileType> get() = byName.values.toTypedArray()

  companion object {
    private val instance = FileTypeManager()
    @JvmStatic fun getInstance(): FileTypeManager = instance
  }
}
