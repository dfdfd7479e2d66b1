package com.intellij.packageChecker.service

import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.ClientData
import com.intellij.packageChecker.model.GeneralRepositoryServer
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageVersion
import com.intellij.packageChecker.model.RemoteConfigService
import com.intellij.packageChecker.model.ResourceUrl
import com.intellij.packageChecker.model.dto.PackageInfoDto
import com.intellij.packageChecker.model.dto.VulnerabilityDto
import com.intellij.packageChecker.util.SerializationUtils
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.net.http.HttpResponse
import java.util.concurrent.ConcurrentHashMap

/** What the database says about one package. */
sealed class PackageStatus(val pkg: Package)

class Vulnerable(pkg: Package, val vulnerabilities: List<VulnerabilityDto>) : PackageStatus(pkg) {
  /** The lowest version that leaves every one of these advisories behind, if each names a fix. */
  val fixVersion: String? =
    vulnerabilities.map { it.fixed }.takeIf { fixes -> fixes.isNotEmpty() && fixes.all { it != null } }
      ?.maxByOrNull { PackageVersion(it!!) }
}

class NotVulnerable(pkg: Package) : PackageStatus(pkg)

/** The database could not be asked; the package is asked again next time. */
class Unknown(pkg: Package) : PackageStatus(pkg)

/**
 * Asks the vulnerability database about packages and keeps the answers for the project.
 */
@Service(Service.Level.PROJECT)
class PackageChecker(private val project: Project) {
  private val statuses = ConcurrentHashMap<Package, PackageStatus>()

  /**
   * On a cache miss the database is asked about this one package.
   */
  fun packageStatus(pkg: Package): PackageStatus = statuses[pkg] ?: checkPackages(listOf(pkg)).getValue(pkg)

  fun checkPackages(pkgs: Collection<Package>): Map<Package, PackageStatus> {
    // Only packages without a stored answer are sent.
    val unknown = pkgs.filter { !statuses.containsKey(it) }
    if (unknown.isNotEmpty()) {
      // runBlocking holds the calling thread until the config and the answer arrive.
      val dbUrl = runBlocking { RemoteConfigService.getInstance().getDbUrl() }
      val found = runBlocking { VulnerabilityServer(ClientData.create(), dbUrl).check(project, unknown) }
      // Unknown answers are not stored, so a failed check is asked again on the next call.
      found.forEach { (pkg, status) -> if (status !is Unknown) statuses[pkg] = status }
      // New packages get the fresh answer, Unknown included; the rest come from the cache.
      return pkgs.associateWith { statuses[it] ?: found.getValue(it) }
    }
    return pkgs.associateWith { statuses.getValue(it) }
  }

  companion object {
    fun getInstance(project: Project): PackageChecker = project.service()

    /** The advisories of [advisories] that the package's own version falls in. */
    fun statusOf(pkg: Package, advisories: List<VulnerabilityDto>): PackageStatus {
      // introduced is inclusive and fixed is exclusive: with introduced 1.0 and fixed 1.2, 1.1 is
      // affected and 1.2 is not. A null bound is open.
      val matching = advisories.filter { advisory ->
        (advisory.introduced == null || pkg.version >= PackageVersion(advisory.introduced)) &&
        (advisory.fixed == null || pkg.version < PackageVersion(advisory.fixed))
      }
      return if (matching.isEmpty()) NotVulnerable(pkg) else Vulnerable(pkg, matching)
    }
  }
}

/** The database's package endpoint: advisories for search keys, matched here against each package's version. */
class VulnerabilityServer(clientData: ClientData, dbUrl: ResourceUrl, attempts: Int = 3) :
  GeneralRepositoryServer(clientData, "v1/packages", dbUrl, attempts) {

  private val bodyHandler = HttpResponse.BodyHandler { info ->
    HttpResponse.BodySubscribers.mapping(HttpResponse.BodySubscribers.ofByteArray()) { body ->
      if (info.statusCode() != 200) throw IOException("The database answered ${info.statusCode()}")
      objectMapper.readValue(body, object : TypeReference<List<PackageInfoDto>>() {})
    }
  }

  suspend fun check(project: Project, pkgs: List<Package>): Map<Package, PackageStatus> {
    // The last function builds an answer without advisories, which check turns into Unknown.
    val answers = getStatusForPackages(project, pkgs, bodyHandler, { dto, _ -> dto }, { PackageInfoDto(it.searchKey, null) })
    val byKey = answers.associateBy { it.searchKey }
    return pkgs.associateWith { pkg ->
      val answer = byKey[pkg.searchKey] ?: return@associateWith NotVulnerable(pkg)
      answer.vulnerabilities?.let { PackageChecker.statusOf(pkg, it) } ?: Unknown(pkg)
    }
  }
}

/** The parent of the checker's models: disposed with the project. */
@Service(Service.Level.PROJECT)
class PackageCheckerDisposable : Disposable {
  /**
   * Nothing to release; it only serves as a parent that is disposed with the project.
   */
  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): PackageCheckerDisposable = project.service()
  }
}
