// Stand-in for the Amper build tool's platforms and product types.
package org.jetbrains.amper.frontend

enum class Platform(val schemaValue: String) {
  COMMON("common"), JVM("jvm"), ANDROID("android"), JS("js"), WASM("wasm"), IOS("ios"), MACOS("macos"), LINUX("linux"), MINGW("mingw");

  companion object {
    fun get(value: String): Platform? = entries.firstOrNull { it.schemaValue == value }
  }
}
