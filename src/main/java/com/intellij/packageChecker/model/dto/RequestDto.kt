package com.intellij.packageChecker.model.dto

/** A request body for the vulnerability database. */
sealed interface RequestDto

/** Asks for the advisories of the packages whose search keys are [hashes]. */
data class HashesDto(val hashes: List<String>, val anonymousToken: String, val applicationMode: String) : RequestDto

/** The database's answer for one search key: its advisories, or null when the package could not be checked. */
data class PackageInfoDto(val searchKey: String = "", val vulnerabilities: List<VulnerabilityDto>? = null)

/** One advisory; the package is affected from [introduced] (inclusive) to [fixed] (exclusive), open where null. */
data class VulnerabilityDto(
  val id: String = "",
  val summary: String = "",
  val severity: String? = null,
  val introduced: String? = null,
  val fixed: String? = null,
)
