/*
 * Looks up package status on a remote repository server in batches and maps each returned entry to
 * a caller-chosen type. getStatusForPackages splits the packages into chunks and builds a request
 * for each from the distinct search keys. It posts the request as gzipped JSON through a lazily
 * built HTTP client and retries a failing chunk with a growing delay. A chunk that still fails
 * after every attempt is filled with the caller's fallback value for each package.
 */
package com.intellij.packageChecker.model

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.dto.HashesDto
import com.intellij.packageChecker.model.dto.RequestDto
import com.intellij.packageChecker.model.exceptions.AnalysisException
import com.intellij.packageChecker.util.GzipUtils
import com.intellij.packageChecker.util.SerializationUtils
import com.intellij.util.LineSeparator

import java.io.IOException
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

open class GeneralRepositoryServer(
    private val clientData: ClientData,
    private val packagesUrlString: String,
    private val dbBaseUrl: ResourceUrl,
    private val attemptsToCheck: Int = 3,
    private val requestTimeout: Duration = Duration.ofMinutes(5),
) {
    /**
     * 10,000 packages become chunks of 4096, 4096 and 1808, each sent and retried on its own.
     */
    private val chunkSize = 4096
    protected val objectMapper: ObjectMapper = SerializationUtils.om
    /**
     * Built on first use, so the header service is only consulted once a request is made.
     */
    protected val httpClient: HttpClientApi by lazy {
        HttpClientApi(HttpClientHeadersService.getInstance().headerParams, requestTimeout)
    }
    protected val gzipHttpClient: HttpClientApi by lazy {
        HttpClientApi(HttpClientHeadersService.getInstance().gzipHeadersParam, requestTimeout)
    }

    protected suspend fun <T, DTO> getStatusForPackages(
        project: Project,
        pkgs: Iterable<Package>,
        bodyHandler: HttpResponse.BodyHandler<List<DTO>>,
        transform: (DTO, Project) -> T,
        allAttemptsFailed: (Package) -> T
    ): List<T> {
        // A zero or negative count throws IllegalArgumentException before any request is sent.
        require(attemptsToCheck > 0)
        return pkgs.chunked(chunkSize).flatMap { pkgChunk ->
            currentCoroutineContext().ensureActive()
            var result: List<T>? = null
            var e: AnalysisException? = null
            for (attempt in 1..attemptsToCheck) {
                if (result != null) break
                try {
                    result = if (pkgChunk.isEmpty()) {
                        listOf()
                    } else {
                        val url = "${dbBaseUrl.url}$packagesUrlString"
                        val requestData = createRequestDto(pkgChunk)
                        val serverData = getPackagesFromServer(url, requestData, bodyHandler)

                        // The result holds one entry per DTO the server returns, not one per
                        // package.
                        serverData.map { pkgInfoDto ->
                            transform(pkgInfoDto, project)
                        }
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    val errorMessage = "Failed to check dependencies on server: ${dbBaseUrl.url}"

                    // Other exception types are still retried, but they leave e unchanged and so
                    // go unreported after the last attempt.
                    if (exception is IOException
                        || exception is IllegalArgumentException
                        || exception is AnalysisException) {
                        logger.warn(errorMessage)
                        logger.debug(exception)
                        e = if (exception is AnalysisException) exception else AnalysisException(errorMessage)
                    }
                    // The back-off grows linearly, so three attempts wait 200, 400 and 600 ms,
                    // including after the final failure.
                    delay((200 * attempt).toLong())
                }
            }

            if (result == null) {
                e?.let {
                    logger.warn(it.stackTrace.joinToString(LineSeparator.getSystemLineSeparator().separatorString)) }
                // Gives one fallback value per package in the chunk, so callers still get an entry
                // for each package.
                result = pkgChunk.map { allAttemptsFailed(it) }
            }

            result
        }
    }

    private fun createRequestDto(packageChunk: List<Package>): RequestDto {
        // Duplicate search keys are sent only once.
        val packageDTOs = packageChunk.map { it.searchKey }.distinct()
        return HashesDto(packageDTOs, clientData.anonymousToken, clientData.applicationMode)
    }

    private suspend fun <T> getPackagesFromServer(
        url: String,
        requestData: RequestDto,
        bodyHandler: HttpResponse.BodyHandler<List<T>>,
    ): List<T> {
        // Any failure in serializing, compressing, sending or reading the body becomes an
        // AnalysisException naming the url, which the retry loop records.
        return try {
            val requestDataJson = objectMapper.writeValueAsBytes(requestData)
            val response = gzipHttpClient.post(
                url,
                HttpRequest.BodyPublishers.ofByteArray(GzipUtils.compressToGzip(requestDataJson)),
                bodyHandler,
            )

            response.body()
        } catch (exception: Exception) {
            throw AnalysisException("Failed to check dependencies on server: $url")
        }

    }
}
