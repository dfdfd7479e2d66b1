/*
 * Fully qualified Spring annotation names; ALL_ANNOTATION_PATH is a package prefix rather than a
 * single annotation.
 */
package com.intellij.ml.llm.javaee.spring.completion.context

internal enum class SpringComponentAnnotations(val annotationName: String) {
  CONTROLLER("org.springframework.stereotype.Controller"),
  REST_CONTROLLER("org.springframework.web.bind.annotation.RestController"),
  SERVICE("org.springframework.stereotype.Service"),
  REQUEST_MAPPING_ANNOTATION_PATH("org.springframework.web.bind.annotation.RequestMapping"),
  ALL_ANNOTATION_PATH("org.springframework.web.bind.annotation")
}
