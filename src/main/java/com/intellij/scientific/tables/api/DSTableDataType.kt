/*
 * Lists the table kinds this code knows about. Each kind carries a type name, its source library
 * and a documentation link, and the last three entries have empty strings for all of these. A
 * companion set marks which kinds support describe statistics.
 */
package com.intellij.scientific.tables.api

enum class DSTableDataType(val typeDataWithDocumentation: DSTableTypeDataWithDocumentation) {
    PANDAS_DATA_FRAME(DSTableTypeDataWithDocumentation(
        "DataFrame",
        "pandas",
        "https://pandas.pydata.org/docs/reference/api/pandas.DataFrame.html")),
    PANDAS_SERIES(DSTableTypeDataWithDocumentation(
        "Series",
        "pandas",
        "https://pandas.pydata.org/docs/reference/api/pandas.Series.html")),
    NUMPY_ARRAY(DSTableTypeDataWithDocumentation(
        "ndarray",
        "NumPy",
        "https://numpy.org/doc/stable/reference/generated/numpy.ndarray.html")),
    NUMPY_RECARRAY(DSTableTypeDataWithDocumentation(
        "recarray",
        "NumPy",
        "https://numpy.org/doc/stable/reference/generated/numpy.recarray.html")),
    EAGER_TENSOR(DSTableTypeDataWithDocumentation(
        "EagerTensor",
        "TensorFlow",
        "https://www.tensorflow.org/api_docs/python/tf/Tensor")),
    RESOURCE_VARIABLE(DSTableTypeDataWithDocumentation(
        "ResourceVariable",
        "TensorFlow",
        "https://www.tensorflow.org/api_docs/python/tf/Variable")),
    SPARSE_TENSOR(DSTableTypeDataWithDocumentation(
        "SparseTensor",
        "TensorFlow",
        "https://www.tensorflow.org/api_docs/python/tf/sparse/SparseTensor")),
    TORCH_TENSOR(DSTableTypeDataWithDocumentation(
        "Tensor",
        "PyTorch",
        "https://pytorch.org/docs/stable/tensors.html")),
    /**
     * Type names repeat across libraries (four entries use "DataFrame"), so only the library
     * string tells these kinds apart.
     */
    POLARS_DATA_FRAME(DSTableTypeDataWithDocumentation(
        "DataFrame",
        "Polars",
        "https://pola-rs.github.io/polars/py-polars/html/reference/dataframe/index.html")),
    POLARS_SERIES(DSTableTypeDataWithDocumentation(
        "Series",
        "Polars",
        "https://pola-rs.github.io/polars/py-polars/html/reference/series/index.html")),
    PYSPARK_TABLE(DSTableTypeDataWithDocumentation(
        "DataFrame",
        "PySpark",
        "https://spark.apache.org/docs/3.1.1/api/python/reference/api/pyspark.sql.DataFrame.html")),

    HF_DATASET(DSTableTypeDataWithDocumentation(
        "Dataset",
        "HuggingFace",
        "https://huggingface.co/docs/datasets/index")),
    KOTLIN_DATAFRAME(DSTableTypeDataWithDocumentation(
        "DataFrame",
        "Kotlin DataFrame",
        "https://kotlin.github.io/dataframe/overview.html")),
    /**
     * These three entries have no type name, library or link, so documentationUrl returns an empty
     * string for them rather than null.
     */
    GENERIC_TABLE(DSTableTypeDataWithDocumentation("", "", "")),
    EXTERNAL(DSTableTypeDataWithDocumentation("", "", "")),
    NOT_ANY(DSTableTypeDataWithDocumentation("", "", "")),
    ;

    companion object {
        /**
         * Despite the Boolean-sounding name, this is a set and support is tested by membership.
         * For example, PANDAS_SERIES in isDescribeSupported is true, while NUMPY_ARRAY is false.
         */
        val isDescribeSupported = setOf(
            PANDAS_DATA_FRAME,
            PANDAS_SERIES,
            POLARS_DATA_FRAME,
            POLARS_SERIES
        )
    }

    /**
     * Delegates to the wrapped data on each read, so it always matches the link passed to the
     * entry's constructor.
     */
    val documentationUrl get() = typeDataWithDocumentation.documentationUrl
}
