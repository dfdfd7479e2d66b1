package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.net.URI
import java.util.UUID

/** A way to reach a Jupyter server: one the IDE runs itself (managed) or one the user gives by URL (configured). */
sealed class JupyterServerConfig {
  abstract val id: String
  abstract val name: String
  /**
   * The host and port of a configured server; null for managed ones.
   */
  open val authority: String? get() = null

  /** The parameters to connect with, when they are known without starting a server. */
  abstract fun getConnectionParameters(project: Project, file: VirtualFile?): JupyterConnectionParameters?
}

data class JupyterManagedServerConfig(
  override val id: String,
  override val name: String,
  val argv: String = "",
  val environmentVariables: Map<String, String> = emptyMap(),
  val password: String = "",
) : JupyterServerConfig() {
  /**
   * A managed server's parameters are known only once it has started, so this is always null.
   */
  override fun getConnectionParameters(project: Project, file: VirtualFile?): JupyterConnectionParameters? = null

  companion object {
    const val CONNECTION_NAME: String = "Managed server"
    /**
     * The default managed config has the fixed id "managed". New ones get random ids.
     */
    val DEFAULT: JupyterManagedServerConfig = JupyterManagedServerConfig("managed", CONNECTION_NAME)
    /**
     * Random UUID ids keep configs apart even when their names repeat.
     */
    fun new(name: String): JupyterManagedServerConfig = JupyterManagedServerConfig(UUID.randomUUID().toString(), name)
  }
}

data class JupyterConfiguredServerConfig(
  override val id: String,
  override val name: String,
  val uri: URI,
  val token: String = "",
  val password: String = "",
  val username: String = "",
  val useSystemProxy: Boolean = false,
  val authType: JupyterAuthType = JupyterAuthType.NOTEBOOK,
) : JupyterServerConfig() {
  override val authority: String? get() = uri.authority

  fun toConnectionParameters(): JupyterConnectionParameters =
    JupyterConnectionParameters.fromUrl(uri.toString(), this, useSystemProxy).let { if (token.isNullOrEmpty()) it else it.copy(token = token) }

  override fun getConnectionParameters(project: Project, file: VirtualFile?): JupyterConnectionParameters = toConnectionParameters()

  companion object {
    const val CONNECTION_NAME: String = "Configured server"
    fun new(name: String, uri: URI = URI("http://localhost:8888/")): JupyterConfiguredServerConfig =
      JupyterConfiguredServerConfig(UUID.randomUUID().toString(), name, uri)
  }
}

/** How a configured server is logged in to: a notebook server's token or password, a JupyterHub user, or AWS SageMaker. */
enum class JupyterAuthType(val title: String) {
  NOTEBOOK("Jupyter Server"),
  HUB("JupyterHub"),
  AWS_SAGE_MAKER("AWS SageMaker"),
}
