// Stand-in for the IDE's product checks: this stand-in host is none of the products.
package com.intellij.util

object PlatformUtils {
  /**
   * Always false here, whatever the prefix; the IDE checks the platform prefix.
   */
  @JvmStatic fun isRubyMine(): Boolean = false
  @JvmStatic fun isPyCharm(): Boolean = false
  @JvmStatic fun isIntelliJ(): Boolean = false
  @JvmStatic fun isJetBrainsClient(): Boolean = false
  @JvmStatic fun isPhpStorm(): Boolean = false
  /** The product's prefix: `-Didea.platform.prefix`, else "idea". */
  @JvmStatic fun getPlatformPrefix(): String = System.getProperty("idea.platform.prefix", "idea")
  @JvmStatic fun isDataSpell(): Boolean = getPlatformPrefix() == "DataSpell"
  @JvmStatic fun isDataGrip(): Boolean = getPlatformPrefix() == "DataGrip"
  @JvmStatic fun isGoIde(): Boolean = getPlatformPrefix() == "GoLand"
  @JvmStatic fun isWebStorm(): Boolean = getPlatformPrefix() == "WebStorm"
  @JvmStatic fun isCidr(): Boolean = getPlatformPrefix() == "CLion"
  @JvmStatic fun isRider(): Boolean = getPlatformPrefix() == "Rider"
  @JvmStatic fun isRustRover(): Boolean = getPlatformPrefix() == "RustRover"
  @JvmStatic fun isCommunityEdition(): Boolean = getPlatformPrefix() == "Idea"

  /** A paid edition: this host is none; only a test's own call sets it. */
  @JvmStatic fun isCommercialEdition(): Boolean = commercialEdition
  @org.jetbrains.annotations.TestOnly @Volatile internal var commercialEdition: Boolean = false
}
