// Stand-in for the JSON-schema plug-in's schema service: a JSON file's schema is the local file its "$schema" property names.
package com.jetbrains.jsonSchema.ide

import com.intellij.json.psi.JsonFile
import com.intellij.json.psi.JsonObject
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.jsonSchema.impl.JsonSchemaObject
import java.io.File

interface JsonSchemaService {
  fun getSchemaObject(file: PsiFile): JsonSchemaObject?

  object Impl {
    @JvmStatic fun get(project: Project): JsonSchemaService = object : JsonSchemaService {
      override fun getSchemaObject(file: PsiFile): JsonSchemaObject? {
        val top = (file as? JsonFile)?.topLevelValue as? JsonObject ?: return null
        // Unlike the plug-in's service, only a local file that "$schema" names is found, and
        // schema mappings and catalogs are not used.
        val path = top.propertyList.firstOrNull { it.name == "\$schema" }?.value?.text?.trim('"') ?: return null
        val dir = file.virtualFile?.path?.let { File(it).parentFile } ?: project.basePath?.let(::File) ?: return null
        return File(dir, path).takeIf { it.isFile }?.let { JsonSchemaObject(it.readText()) }
      }
    }
  }
}
