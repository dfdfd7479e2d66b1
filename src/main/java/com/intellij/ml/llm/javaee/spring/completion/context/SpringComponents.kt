/*
 * Renders a Spring-annotated class as a compact Java-like skeleton and wraps it in a ContextItem
 * for completion context. Each subclass writes a fixed annotation header, the class line, up to
 * MAX_METHODS_LIMIT method signatures without bodies, and a closing brace. It then tags the item
 * with "Spring" and its kind. Controller also reproduces the class-level @RequestMapping path and
 * matching method annotations, while Service keeps only public methods.
 */
package com.intellij.ml.llm.javaee.spring.completion.context

import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextItem
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiModifier

sealed class SpringComponents(val psiClass: PsiClass) {

  /**
   * The limit is applied after the constructor, deprecation and visibility filters, so it counts
   * only methods that are actually rendered.
   */
  val MAX_METHODS_LIMIT = 10


  /**
   * Returns null when the class has no qualified name, as with an anonymous or local class.
   */
  abstract fun createContextFromPsiClass(): ContextItem?

  class Controller(psiClass: PsiClass) : SpringComponents(psiClass) {
    override fun createContextFromPsiClass(): ContextItem? {
      val contextBuilder = StringBuilder()
      
      // Add @Controller annotation
      contextBuilder.append("@Controller").append('\n')
      
      // Add @RequestMapping if present
      val requestMapping = psiClass.getAnnotation(SpringComponentAnnotations.REQUEST_MAPPING_ANNOTATION_PATH.annotationName)
      if (requestMapping != null) {
        // Strips surrounding quotes from the literal text, so "/api" becomes /api; when no value
        // is found, the header becomes @RequestMapping("").
        val value = requestMapping.findAttributeValue("value")?.text?.trim('"') ?: ""
        contextBuilder.append("@RequestMapping(\"$value\")").append('\n')
      }
      
      // Add class declaration
      contextBuilder.append("class ${psiClass.name} {").append('\n')
      
      // Add only method signatures
      psiClass.methods
        .filter { !it.isConstructor && !it.isDeprecated }
        .take(MAX_METHODS_LIMIT)
        .forEach { method ->
          // Add method annotations (filter by fully qualified name)
          method.annotations
            .filter { it.qualifiedName?.startsWith(SpringComponentAnnotations.ALL_ANNOTATION_PATH.annotationName) == true }
            .forEach { anno ->
              val value = anno.findAttributeValue("value")?.text?.trim('"') ?: ""
              // Keeps only the simple name, so a.b.GetMapping becomes GetMapping.
              val annoName = anno.qualifiedName?.substringAfterLast(".") ?: anno.qualifiedName
              // Annotations with no value text are written bare, as @Name.
              if (value.isNotEmpty()) {
                contextBuilder.append("  @$annoName(\"$value\")").append('\n')
              } else {
                contextBuilder.append("  @$annoName").append('\n')
              }
            }
          
          // Add method signature
          contextBuilder.append("  ")
            .append(method.returnType?.presentableText ?: "void")
            .append(" ")
            .append(method.name)
            .append("(")
            .append(method.parameterList.parameters.joinToString(", ") { "${it.type.presentableText} ${it.name}" })
            .append(")")
            .append('\n')

          // A blank line separates each method entry from the next.
          contextBuilder.append('\n')
        }
      
      contextBuilder.append("}").append('\n')
      
      val classContext = contextBuilder.toString()
      // Checked only after the text is built, so a class without a qualified name yields null and
      // its text is discarded.
      val qualifiedName = psiClass.qualifiedName ?: return null
      
      return ContextItem("Spring", "Controller", qualifiedName, classContext)
    }
  }

  class Service(psiClass: PsiClass) : SpringComponents(psiClass) {
    override fun createContextFromPsiClass(): ContextItem? {
      val contextBuilder = StringBuilder()
      
      // Add @Service annotation
      contextBuilder.append("@Service").append('\n')
      
      // Add class declaration
      contextBuilder.append("class ${psiClass.name} {").append('\n')
      
      // Add only public method signatures
      psiClass.methods
        .filter { !it.isConstructor && !it.isDeprecated && it.hasModifierProperty(PsiModifier.PUBLIC) }
        .take(MAX_METHODS_LIMIT)
        .forEach { method ->
          contextBuilder.append("  ")
            .append(method.returnType?.presentableText ?: "void")
            .append(" ")
            .append(method.name)
            .append("(")
            .append(method.parameterList.parameters.joinToString(", ") { "${it.type.presentableText} ${it.name}" })
            .append(")")
            .append('\n')

          contextBuilder.append('\n')
        }
      
      contextBuilder.append("}").append('\n')
      
      val classContext = contextBuilder.toString()
      val qualifiedName = psiClass.qualifiedName ?: return null
      
      return ContextItem("Spring", "Service", qualifiedName, classContext)
    }
  }
}
