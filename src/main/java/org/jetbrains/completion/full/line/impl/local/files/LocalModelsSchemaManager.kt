/*
 * Keeps an in-memory list of installed model schemas, loaded from an XML file at construction and
 * rewritten to that file after every add or remove. A missing, blank or unparsable file is
 * replaced by a fresh version-1 schema with no models, which is written out immediately. One
 * ReentrantLock guards every read and change of the list.
 */
package org.jetbrains.completion.full.line.impl.local.files

import com.intellij.openapi.util.JDOMUtil
import com.intellij.serialization.SerializationException
import com.intellij.util.xmlb.XmlSerializer
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.io.readText
import kotlin.io.writeText
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.impl.local.encodeToXml
import org.jetbrains.completion.full.line.local.LocalModelsSchema
import org.jetbrains.completion.full.line.local.ModelSchema

/**
 * A class for manipulating with the schema with all models installed.
 */
class LocalModelsSchemaManager(private val schemaFile: File) {
  private val currentModelsSchema: LocalModelsSchema
  private val lock = ReentrantLock()

  init {
    val content = schemaFile.takeIf { it.exists() }?.readText()?.takeIf { it.isNotBlank() }
    currentModelsSchema = try {
      content?.let { XmlSerializer.deserialize(JDOMUtil.load(it), LocalModelsSchema::class.java) }
    }
    catch (e: SerializationException) {
      // Only SerializationException falls back to an empty schema; errors from reading the file or
      // from JDOM loading propagate.
      null
    }
    ?: LocalModelsSchema(1, mutableListOf()).apply {
      schemaFile.createNewFile()
      schemaFile.writeText(encodeToXml(this))
    }
  }

  fun getModel(descriptor: LocalModelDescriptor): ModelSchema? {
    val models = lock.withLock {
      currentModelsSchema.models
        .filter { it.suitableFor(descriptor) }
    }
    // Returns null when no model fits; single() throws IllegalArgumentException if more than one
    // fits.
    return models.takeIf { it.isNotEmpty() }?.single()
  }

  fun getUselessModels(): List<ModelSchema> = lock.withLock {
    currentModelsSchema.models
      .filter { !it.isUsefulModel() }
  }

  fun getAllModels(): List<ModelSchema> = lock.withLock {
    currentModelsSchema.models
  }

  /**
   * A schema that shares any language and the version with an installed one is silently ignored
   * and nothing is written. For example, with [java, kotlin] v1 installed, [kotlin] v1 is skipped
   * but [kotlin] v2 is added.
   */
  fun addModel(schema: ModelSchema) {
    lock.withLock {
      val conflictWith = currentModelsSchema.models.firstOrNull {
        it.languages().intersect(schema.languages().toSet()).isNotEmpty() && it.version == schema.version
      }
      if (conflictWith != null) return

      currentModelsSchema.models.add(schema)
      writeCurrentModelsSchema()
    }
  }

  /**
   * The file is rewritten even when no model has the given uid.
   */
  fun removeModel(uid: String) = lock.withLock {
    currentModelsSchema.models.removeIf { it.uid() == uid }
    writeCurrentModelsSchema()
  }

  private fun writeCurrentModelsSchema() {
    schemaFile.writeText(encodeToXml(currentModelsSchema))
  }
}
