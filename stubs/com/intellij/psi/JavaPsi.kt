// Stand-in for the Java plug-in's PSI of classes: the top-level classes of the project's .java files with their annotations
// (names resolved through the imports), modifiers and methods, parsed from the text; JavaPsiFacade finds them by name.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import java.io.File

object PsiModifier {
  const val PUBLIC: String = "public"
  const val ABSTRACT: String = "abstract"
}

interface PsiModifierListOwner {
  fun hasModifierProperty(name: String): Boolean
}

class PsiType(val presentableText: String)

class PsiAnnotationMemberValue(val text: String)

class PsiAnnotation(val qualifiedName: String?, private val attributes: Map<String, String>) {
  fun findAttributeValue(name: String): PsiAnnotationMemberValue? = attributes[name]?.let(::PsiAnnotationMemberValue)
}

class PsiParameter(val name: String, val type: PsiType)

class PsiParameterList(val parameters: Array<PsiParameter>)

class PsiMethod(val name: String, val returnType: PsiType?, val parameterList: PsiParameterList, val annotations: Array<PsiAnnotation>,
                private val modifiers: Set<String>) : PsiModifierListOwner {
  val isConstructor: Boolean get() = returnType == null
  val isDeprecated: Boolean get() = annotations.any { it.qualifiedName == "java.lang.Deprecated" }
  /**
   * Only modifiers written in the source count; IntelliJ also reports implied ones, such as public
   * and abstract on methods of an interface.
   */
  override fun hasModifierProperty(name: String): Boolean = name in modifiers
}

class PsiClass(val name: String?, val qualifiedName: String?, val isInterface: Boolean, val annotations: Array<PsiAnnotation>,
               private val modifiers: Set<String>, val methods: Array<PsiMethod>) : PsiModifierListOwner {
  fun getAnnotation(qualifiedName: String): PsiAnnotation? = annotations.firstOrNull { it.qualifiedName == qualifiedName }
  override fun hasModifierProperty(name: String): Boolean = name in modifiers
  /**
   * Classes with the same qualified name are equal here, even two whose names are null; IntelliJ's
   * PSI compares such elements by identity.
   */
  override fun equals(other: Any?): Boolean = other is PsiClass && other.qualifiedName == qualifiedName
  override fun hashCode(): Int = qualifiedName.hashCode()
}

class JavaPsiFacade private constructor(private val project: Project) {
  /** The project's class of [qualifiedName], or the library annotation of that name that the project's classes use. */
  fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? {
    val classes = JavaSources.classes(project)
    classes.firstOrNull { it.qualifiedName == qualifiedName }?.let { return it }
    // Library classes are found only as annotations that the project's sources use, and they are
    // made as empty public interfaces; IntelliJ finds any class of the scope on the project's
    // classpath.
    if (!scope.includesLibraries) return null
    val used = classes.any { c -> c.getAnnotation(qualifiedName) != null || c.methods.any { m -> m.annotations.any { it.qualifiedName == qualifiedName } } }
    return if (used) PsiClass(qualifiedName.substringAfterLast('.'), qualifiedName, true, emptyArray(), setOf(PsiModifier.PUBLIC), emptyArray()) else null
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): JavaPsiFacade = JavaPsiFacade(project)
  }
}

internal object JavaSources {
  private val modifierWords = setOf("public", "protected", "private", "static", "final", "abstract", "synchronized", "default", "native")
  private val annotation = Regex("""@([\w.]+)(?:\s*\(([^)]*)\))?""")

  fun classes(project: Project): List<PsiClass> {
    val root = File(project.basePath ?: return emptyList())
    return root.walkTopDown().onEnter { it.name !in setOf(".git", ".idea", "target", "build", "out") }
      .filter { it.isFile && it.extension == "java" }.mapNotNull { parse(it.readText()) }.toList()
  }

  private fun parse(source: String): PsiClass? {
    val text = source.replace(Regex("""//[^\n]*|/\*[\s\S]*?\*/"""), " ")
    val pkg = Regex("""\bpackage\s+([\w.]+)\s*;""").find(text)?.groupValues?.get(1)
    val imports = Regex("""\bimport\s+([\w.]+(?:\.\*)?)\s*;""").findAll(text).map { it.groupValues[1] }.toList()
    fun resolve(name: String): String = when {
      '.' in name -> name
      else -> imports.firstOrNull { it.endsWith(".$name") } ?: imports.firstOrNull { it.endsWith(".*") }?.let { it.removeSuffix("*") + name }
              ?: if (name == "Deprecated" || name == "Override") "java.lang.$name" else listOfNotNull(pkg, name).joinToString(".")
    }
    fun annotations(part: String): Array<PsiAnnotation> = annotation.findAll(part).map { a ->
      val args = a.groupValues[2].trim()
      val attributes = if (args.isEmpty()) emptyMap()
      else if (Regex("""^\w+\s*=""").containsMatchIn(args)) args.split(',').mapNotNull { it.split('=', limit = 2).takeIf { p -> p.size == 2 } }.associate { (k, v) -> k.trim() to v.trim() }
      else mapOf("value" to args)
      PsiAnnotation(resolve(a.groupValues[1]), attributes)
    }.toList().toTypedArray()
    fun modifiers(part: String): Set<String> = annotation.replace(part, " ").split(Regex("\\s+")).filter { it in modifierWords }.toSet()

    val header = Regex("""((?:@[\w.]+(?:\s*\([^)]*\))?\s*|\b(?:public|protected|private|abstract|final|static)\s+)*)\b(class|interface|enum|record)\s+(\w+)[^{]*\{""")
      .find(text) ?: return null
    val name = header.groupValues[3]
    val methods = mutableListOf<PsiMethod>()
    var depth = 1
    var segmentStart = header.range.last + 1
    for (i in segmentStart until text.length) {
      when (text[i]) {
        '{' -> { if (depth == 1) method(text.substring(segmentStart, i), name, ::annotations, ::modifiers)?.let(methods::add); depth++; if (depth == 2) segmentStart = -1 }
        '}' -> { depth--; if (depth == 1) segmentStart = i + 1; if (depth == 0) break }
        ';' -> if (depth == 1) { method(text.substring(segmentStart, i), name, ::annotations, ::modifiers)?.let(methods::add); segmentStart = i + 1 }
      }
    }
    return PsiClass(name, listOfNotNull(pkg, name).joinToString("."), header.groupValues[2] == "interface", annotations(header.groupValues[1]),
                    modifiers(header.groupValues[1]), methods.toTypedArray())
  }

  private fun method(segment: String, className: String, annotations: (String) -> Array<PsiAnnotation>, modifiers: (String) -> Set<String>): PsiMethod? {
    val m = Regex("""^((?:\s*@[\w.]+(?:\s*\([^)]*\))?|\s*\b(?:public|protected|private|static|final|abstract|synchronized|default|native)\b)*)\s*(?:<[^>]*>\s*)?(?:([\w.<>\[\]?, ]+?)\s+)?(\w+)\s*\(([^)]*)\)[^=]*$""")
      .find(segment.trim()) ?: return null
    val returnType = m.groupValues[2].trim().takeIf { it.isNotEmpty() }
    if (returnType == null && m.groupValues[3] != className) return null
    val parameters = m.groupValues[4].split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { p ->
      val words = annotationFree(p).trim().split(Regex("\\s+")).filter { it != "final" }
      PsiParameter(words.last(), PsiType(words.dropLast(1).joinToString(" ")))
    }
    return PsiMethod(m.groupValues[3], returnType?.let(::PsiType), PsiParameterList(parameters.toTypedArray()), annotations(m.groupValues[1]), modifiers(m.groupValues[1]))
  }

  private fun annotationFree(text: String): String = annotation.replace(text, " ")
}
