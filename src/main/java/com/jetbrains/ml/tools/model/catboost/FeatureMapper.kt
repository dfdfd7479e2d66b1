/*
 * Turns one Feature into DatasetColumns, guided by a JSON object that describes that feature. The
 * sealed base class reads the optional settings precision, use_undefined and default. Its
 * serialize method renders a feature value as a string according to the declared value type. Each
 * subclass's withFeature chooses a layout: a text column, one-hot numerical columns, a categorical
 * column, or float columns. A missing value becomes an "=UNDEFINED" indicator, a default value, or
 * both. Base-class settings are checked only when used, while the subclasses' required keys fail
 * at construction.
 */
package com.jetbrains.ml.tools.model.catboost

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureValueType
import com.jetbrains.ml.tools.model.DatasetColumns
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.util.Locale

/**
 * When jsonObject is null, all three settings below are null, so any later use of them fails its
 * requireNotNull.
 */
internal sealed class FeatureMapper(protected val jsonFieldName: String, jsonObject: JsonObject? = null) {

    private val precision = jsonObject?.precision
    /**
     * This stays nullable and is read only by addUndefinedColumn; subclasses that declare their
     * own useUndefined shadow it.
     */
    private val useUndefined = jsonObject?.get("use_undefined")?.jsonPrimitive?.boolean
    private val defaultFloat = jsonObject?.get("default")?.jsonPrimitive?.floatOrNull

    abstract fun withFeature(feature: Feature): DatasetColumns

    // A missing value is replaced by the default float; the UNDEFINED column marks it when enabled
    fun MutableMap<String, Float>.addUndefinedColumn(value: Any?) {
        if (value == null) {
            this[jsonFieldName] = requireNotNull(defaultFloat) { "$jsonFieldName should have default float" }
        }
        // The flag is required even for a non-null value. A missing default throws first, on the
        // null path.
        if (requireNotNull(useUndefined) { "$jsonFieldName should have use_undefined flag" }) {
            this[jsonFieldName + "=UNDEFINED"] = if (value == null) 1f else 0f
        }
    }

    protected fun serialize(feature: Feature): String? {
        // nonNullable makes nullable and non-null declarations share a branch. The value itself
        // may still be null, and every branch then yields null.
        return when (feature.declaration.type.nonNullable) {
            FeatureValueType.Boolean -> feature.value?.toString()
            is FeatureValueType.Categorical -> feature.value?.toString()
            is FeatureValueType.Class -> (feature.value as? Class<*>)?.name
            // Precision is demanded before the null check, so a null value still throws when no
            // precision is configured.
            FeatureValueType.Double -> {
                val value = feature.value as Double?
                requireNotNull(precision) { "Precision for $jsonFieldName must be specified, because it will be serialized" }
                // With precision 2, 0.125 formats as "0.13", always with a dot as the decimal
                // separator.
                value?.let {
                    "%.${precision}f".format(
                        Locale.ROOT, it
                    )
                }
            }

            is FeatureValueType.Enum -> (feature.value as Enum<*>?)?.name
            // This mirrors the Double branch, formatting the Float with the same precision and
            // locale.
            FeatureValueType.Float -> {
                val value = feature.value as Float?
                requireNotNull(precision) { "Precision for $jsonFieldName must be specified, because it will be serialized" }
                value?.let {
                    "%.${precision}f".format(
                        Locale.ROOT, it
                    )
                }
            }

            // Int and Long are written with toString and need no precision.
            FeatureValueType.Int -> feature.value?.toString()
            FeatureValueType.Long -> feature.value?.toString()
            is FeatureValueType.Text -> feature.value?.toString()
            else -> error("Feature $feature expected to be serializable")
        }
    }

    /**
     * The default and use_undefined keys are read at construction, so a missing key fails before
     * any feature is mapped.
     */
    internal class TextToText(jsonFieldName: String, jsonObject: JsonObject) : FeatureMapper(jsonFieldName, jsonObject) {
        private val defaultString = jsonObject.defaultString
        private val useUndefined: Boolean = jsonObject.useUndefined

        fun createColumns(value: String?): DatasetColumns {
            return DatasetColumns(
                numerical = buildMap {
                    if (useUndefined) {
                        put(jsonFieldName + "=UNDEFINED", if (value == null) 1f else 0f)
                    }
                },
                text = buildMap {
                    // The text column is always present. With default "none" and a null value, it
                    // holds "none".
                    if (value != null) put(jsonFieldName, value)
                    else put(jsonFieldName, defaultString)
                }
            )
        }

        override fun withFeature(feature: Feature): DatasetColumns {
            return createColumns(serialize(feature))
        }
    }

    /**
     * No JSON is passed, so a Double or Float feature fails in serialize for lack of precision.
     */
    internal class StringToOneHot(jsonFieldName: String, possibleValues: List<String>) : FeatureMapper(jsonFieldName, null) {
        /**
         * "UNDEFINED" and "OTHER" are dropped only on exact match.
         */
        private val categories = possibleValues.filter { it != "UNDEFINED" && it != "OTHER" }
        private val putUndefined = "UNDEFINED" in possibleValues
        private val putOther = "OTHER" in possibleValues

        override fun withFeature(feature: Feature): DatasetColumns {
            return createColumns(serialize(feature))
        }

        fun createColumns(value: String?): DatasetColumns {
            return DatasetColumns.ofNumerical {
                // There is one column per remaining category, set to 1 only when the value equals
                // it exactly.
                categories.forEach { property ->
                    put(jsonFieldName + "=" + property, if (value == property) 1f else 0f)
                }
                if (putUndefined) {
                    put(jsonFieldName + "=UNDEFINED", if (value == null) 1f else 0f)
                }
                if (putOther) {
                    // A null value is not among the categories, so it sets OTHER to 1 as well as
                    // UNDEFINED.
                    put(jsonFieldName + "=OTHER", if (value in categories) 0f else 1f)
                }
            }
        }
    }

    /**
     * This matches TextToText, but the value goes into the categorical map.
     */
    internal class StringToCategorical(jsonFieldName: String, jsonObject: JsonObject) : FeatureMapper(jsonFieldName, jsonObject) {
        private val defaultStringValue = jsonObject.defaultString
        private val useUndefined = jsonObject.useUndefined


        fun createColumns(value: String?): DatasetColumns {
            return DatasetColumns(
                numerical = buildMap {
                    if (useUndefined) {
                        put(jsonFieldName + "=UNDEFINED", if (value == null) 1f else 0f)
                    }
                },
                categorical = buildMap {
                    if (value != null) put(jsonFieldName, value)
                    else put(jsonFieldName, defaultStringValue)
                }
            )
        }

        override fun withFeature(feature: Feature): DatasetColumns {
            return createColumns(serialize(feature))
        }
    }

    internal class NumericalToFloat(jsonFieldName: String, jsonObject: JsonObject) : FeatureMapper(jsonFieldName, jsonObject) {

        /**
         * Column building is handed to a separate closure object that receives the value and this
         * mapper.
         */
        fun createColumnsFromNumber(value: Number?): DatasetColumns =
            DatasetColumns.ofNumerical(FeatureMapperNumericalToFloatCreateColumnsFromNumberClosure(value, this))

        fun createColumnsFromBoolean(value: Boolean?): DatasetColumns =
            DatasetColumns.ofNumerical(FeatureMapperNumericalToFloatCreateColumnsFromBooleanClosure(value, this))

        override fun withFeature(feature: Feature): DatasetColumns {
            // Routing is by declared type without serialize, so numbers need no precision here. A
            // non-numerical type throws.
            return when (feature.declaration.type.nonNullable) {
                FeatureValueType.Boolean -> createColumnsFromBoolean(feature.value as Boolean?)
                FeatureValueType.Double -> createColumnsFromNumber(feature.value as Double?)
                FeatureValueType.Float -> createColumnsFromNumber(feature.value as Float?)
                FeatureValueType.Int -> createColumnsFromNumber(feature.value as Int?)
                FeatureValueType.Long -> createColumnsFromNumber(feature.value as Long?)
                else -> error("Feature $feature expected to be numerical")
            }
        }

    }
}

/**
 * This throws when "default" is absent or is JSON null, since contentOrNull then gives null.
 */
internal val JsonObject.defaultString: String
    get() = get("default")?.jsonPrimitive?.contentOrNull ?: error("Default should exist")

/**
 * This throws when the key is missing. A primitive that is not a boolean makes the boolean
 * accessor throw too.
 */
internal val JsonObject.useUndefined: Boolean
    get() = get("use_undefined")?.jsonPrimitive?.boolean ?: error("use_undefined should exist")
