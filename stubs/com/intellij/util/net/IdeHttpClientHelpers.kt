// Stand-in for the IDE's HTTP proxy settings: no IDE proxy is configured here, so requests go direct.
package com.intellij.util.net

import org.apache.http.client.CredentialsProvider
import org.apache.http.client.config.RequestConfig

object IdeHttpClientHelpers {
  object ApacheHttpClient4 {
    @JvmStatic fun setProxyForUrlIfEnabled(builder: RequestConfig.Builder, url: String?) = builder
    @JvmStatic fun setProxyCredentialsIfEnabled(provider: CredentialsProvider) = provider
  }
}
