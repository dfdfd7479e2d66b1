package com.intellij.packageChecker.model

import com.intellij.ide.RegionUrlMapper
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.NlsSafe
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.RegistryKeys
import com.intellij.packageChecker.util.SerializationUtils
import kotlinx.coroutines.future.await
import org.jetbrains.annotations.TestOnly
import java.net.http.HttpResponse
import java.nio.charset.Charset
import java.time.LocalDateTime

@Service
class RemoteConfigService {
  private val httpClient: HttpClientApi = HttpClientApi(HttpClientHeadersService.getInstance().headerParams)
  /**
   * Set one hour before construction, so the default URL always counts as expired.
   */
  private val initialExpiration: LocalDateTime = LocalDateTime.now().minusHours(1)
  /**
   * Computed on each access, so every fetch stamps a time one day from the fetch.
   */
  private val standardExpiration: LocalDateTime get() = LocalDateTime.now().plusDays(1)

  private val defaultDbUrl = ResourceUrl(RegistryKeys.databaseUrl, initialExpiration)
  private var cachedConfig: UrlConfig = UrlConfig(defaultDbUrl, null, null)

  private val bodyHandler = HttpResponse.BodyHandlers.ofString(Charset.defaultCharset())

  suspend fun getDbUrl(): ResourceUrl {
    // When remote configuration is off, the cached URL is returned without any expiry check.
    if (RegistryKeys.disableRemoteConfiguration) return cachedConfig.db

    if (cachedConfig.db.expiration < LocalDateTime.now())
      cachedConfig = obtainUrlConfigOrDefault()
    return cachedConfig.db
  }

  private suspend fun obtainUrlConfigOrDefault(): UrlConfig {
    try {
      val regionConfigUrl: String = RegionUrlMapper.tryMapUrl(ConfigUrlHolder.getDefaultConfigUrl()).await()

      val response = httpClient.get(regionConfigUrl, bodyHandler)
      val urlConfig = response.body()
      val config = SerializationUtils.om.readValue(urlConfig, UrlConfig::class.java)
      // Any expiration in the fetched JSON is replaced by one day from now.
      return config.copy(db = ResourceUrl(config.db.url, standardExpiration))
    }
    catch (e: Exception) {
      logger.warn("Cannot load config from url: ${ConfigUrlHolder.getDefaultConfigUrl()}", e)
    }
    // The fallback reuses the expired default URL and clears the provider fields, so the next
    // getDbUrl call tries the fetch again.
    return UrlConfig(defaultDbUrl, null, null)
  }

  @NlsSafe
  fun getCopyrightOrEmpty() = getCopyright() ?: ""

  @NlsSafe
  fun getCopyright(withLink: Boolean = true): String? =
    cachedConfig.dataProvider
      ?.takeIf { it.isNotBlank() }
      ?.let { dataProvider ->
        val hrefOrEmpty = cachedConfig.dataProviderLink
          ?.takeIf { withLink && it.isNotBlank() }
          ?.let { link -> "<a href=\"$link\">$dataProvider</a>" }
         ?: dataProvider

        PackageCheckerBundle.message("copyright.message", hrefOrEmpty)
      }

  @TestOnly
  fun resetCacheToDefault() {
    cachedConfig = UrlConfig(defaultDbUrl, null, null)
  }

  companion object {
    fun getInstance(): RemoteConfigService = service()
  }
}
