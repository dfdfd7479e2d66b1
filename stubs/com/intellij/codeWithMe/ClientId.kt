// Stand-in for the IDE's remote-development client id: only the local client exists here.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    @JvmStatic
    val currentOrNull: ClientId? get() = ClientId("Host")

    @JvmStatic fun isLocal(clientId: ClientId?): Boolean = clientId == null || clientId.value == "Host"
  }
}
