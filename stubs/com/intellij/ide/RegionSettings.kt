// Stand-in for the IDE's region setting: the user chose no region.
package com.intellij.ide

object RegionSettings {
  enum class Region { NOT_SET, CHINA, EUROPE, AMERICA }

  @JvmStatic
  fun getRegion(): Region = Region.NOT_SET
}
