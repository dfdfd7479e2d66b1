/*
 * Checks how versions are ordered, how advisories decide whether a package is vulnerable, and how
 * packages are matched and keyed. Version comparison drives PackageChecker.statusOf. statusOf
 * returns NotVulnerable, or Vulnerable with the matching advisories and a fix version. The last
 * test covers the coordinate strings used to look packages up.
 */
package com.intellij.packageChecker.model

import com.intellij.packageChecker.matchCoordinates
import com.intellij.packageChecker.model.dto.VulnerabilityDto
import com.intellij.packageChecker.service.NotVulnerable
import com.intellij.packageChecker.service.PackageChecker
import com.intellij.packageChecker.service.Vulnerable
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class PackageVersionTest {
  private fun v(value: String) = PackageVersion(value)

  @Test
  fun `versions compare part by part with pre-releases below releases`() {
    // Parts compare as numbers, so 10 is above 9.
    assertTrue(v("1.10") > v("1.9"))
    // A leading v is dropped before comparing.
    assertTrue(v("v1.2.3") == v("1.2.3"))
    // Missing parts count as zero, so 1.0 equals 1.0.0.
    assertEquals(0, v("1.0").compareTo(v("1.0.0")))
    assertTrue(v("1.0-beta") < v("1.0"))
    assertTrue(v("1.0") < v("1.0.1"))
    // Pre-release tags compare with each other, so beta9 is below rc1.
    assertTrue(v("2.0-beta9") < v("2.0-rc1"))
    // Build metadata after + takes no part in the comparison.
    assertTrue(v("1.0.0+build5") == v("1.0.0"))
  }

  @Test
  fun `a package is vulnerable from the introduced version up to the fixed one`() {
    val advisories = listOf(VulnerabilityDto("A", introduced = "2.0-beta9", fixed = "2.15.0"), VulnerabilityDto("B", fixed = "2.12.2"))
    val pkg = { version: String -> Package.create(null, PackageType.maven, "org.apache", "core", version) }
    // Version 1.9 is below A's introduced 2.0-beta9, so with A alone the package is not
    // vulnerable.
    assertIs<NotVulnerable>(PackageChecker.statusOf(pkg("1.9"), advisories.take(1)))
    // 2.0 lies inside A's range. It is also below B's fixed 2.12.2, and B has no introduced
    // version, so both advisories match.
    assertEquals(listOf("A", "B"), (PackageChecker.statusOf(pkg("2.0"), advisories) as Vulnerable).vulnerabilities.map { it.id })
    // The fix version is 2.15.0, the higher of the two fixed versions, which clears both
    // advisories.
    assertEquals("2.15.0", (PackageChecker.statusOf(pkg("2.0"), advisories) as Vulnerable).fixVersion)
    // The fixed version itself lies outside both ranges.
    assertIs<NotVulnerable>(PackageChecker.statusOf(pkg("2.15.0"), advisories))
    // An advisory without a fixed version leaves fixVersion null.
    assertEquals(null, Vulnerable(pkg("2.0"), listOf(VulnerabilityDto("C"))).fixVersion)
  }

  @Test
  fun `packages match by name whatever their version, match coordinates keep the version`() {
    // One version has a v prefix and the other does not, but matching ignores versions entirely.
    val a = Package.create(null, PackageType.go, name = "golang.org/x/text", version = "v0.3.6")
    val b = Package.create(null, PackageType.go, name = "golang.org/x/text", version = "0.3.7")
    assertTrue(a.matches(b))
    assertEquals("go:golang.org/x/text", a.searchCoordinates)
    // matchCoordinates keeps the version with its v removed, and the missing group shows as the
    // empty field after the type.
    assertEquals("go::golang.org/x/text:0.3.6", a.matchCoordinates())
    assertEquals(a.searchKey, b.searchKey)
  }
}
