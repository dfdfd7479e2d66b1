/*
 * Loads an old-format CatBoost regression model by reading the metadata and the binary model as
 * two separate tasks on the given executor, then joining them into a CatBoostRegressionModel. The
 * subclasses only decide where the ModelReader looks: either the jar resources of a holder class
 * or files under a root path.
 */
package com.jetbrains.ml.tools.model.catboostOld

import com.jetbrains.ml.api.model.MLModelLoader
import com.jetbrains.ml.model.catboost.NaiveCatBoostModel
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

object OldCatBoostRegressionModelLoaders {
    open class FromReader(private val reader: ModelReader, private val nullifyImplicitly: Boolean) : MLModelLoader<CatBoostRegressionModel, Double> {

        override fun loadModel(executor: ExecutorService, parameters: Map<String, Any?>?): CompletableFuture<CatBoostRegressionModel> {
            val metadataFuture = CompletableFuture<ModelMetadata>()
            executor.submit {
                // Any Throwable, including Errors, is passed into the future so that it is not
                // lost inside the executor task.
                try { metadataFuture.complete(ModelMetadata.read(reader)) } catch (e: Throwable) { metadataFuture.completeExceptionally(e) }
            }
            val modelFuture = CompletableFuture<NaiveCatBoostModel>()
            executor.submit {
                try {
                    // The use call closes the stream even when parsing throws.
                    val model = reader.openModelBinaryStream().use { inputStream ->
                        NaiveCatBoostModel.loadModel(inputStream)
                    }
                    modelFuture.complete(model)
                } catch (e: Throwable) {
                    modelFuture.completeExceptionally(e)
                }
            }
            // Both parts are loaded in parallel and combined once they are ready; a part that fails fails the result
            return CompletableFuture.allOf(metadataFuture, modelFuture).thenApply {
                // Both get() calls return at once, because allOf runs this step only after both
                // futures have completed normally.
                CatBoostRegressionModel(modelFuture.get(), metadataFuture.get(), nullifyImplicitly)
            }
        }
    }

    open class FromJarResources(jarResourcesHolder: Class<*>, metadataPath: Path, binaryPath: Path, nullifyImplicitly: Boolean = false)
        : FromReader(JavaResourcesModelReader(jarResourcesHolder, metadataPath, binaryPath), nullifyImplicitly)

    /**
     * The binary path comes before the metadata path here, which is the reverse of the order in
     * FromJarResources.
     */
    class FromPath(rootPath: Path, binaryRelativePath: Path, metadataRelativePath: Path, nullifyImplicitly: Boolean = false)
        : FromReader(PathModelReader(rootPath, binaryRelativePath, metadataRelativePath), nullifyImplicitly)
}
