// Stand-in for the Amper build tool's product types.
package org.jetbrains.amper.frontend.schema

enum class ProductType(val value: String) {
  LIB("lib"), JVM_APP("jvm/app"), ANDROID_APP("android/app"), IOS_APP("ios/app"), MACOS_APP("macos/app"), LINUX_APP("linux/app");

  companion object {
    fun values(): Array<ProductType> = entries.toTypedArray()
  }
}
