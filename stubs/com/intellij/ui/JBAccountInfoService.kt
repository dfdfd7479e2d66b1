// Stand-in for the IDE's account service: no one is signed in (the account's licences come from the licence server at
// the system property `idea.license.server.url`, default http://localhost:8736, whose stand-in in stubs/licenseserver
// always refuses).
package com.intellij.ui

import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CompletableFuture

class JBAccountInfoService private constructor() {
  enum class LicenseeType { UNKNOWN, INDIVIDUAL, COMPANY }

  class JBAData(val presentableName: String)

  class JbaLicense(private val licenseeType: LicenseeType) {
    fun licenseeType(): LicenseeType = licenseeType
  }

  sealed interface LicenseListResult {
    class LicenseList(private val licenses: List<JbaLicense>) : LicenseListResult {
      fun licenses(): List<JbaLicense> = licenses
    }

    class RequestDeclined(private val errorCode: String, private val message: String) : LicenseListResult {
      fun errorCode(): String = errorCode
      fun message(): String = message
    }

    class RequestFailed(private val errorMessage: String) : LicenseListResult {
      fun errorMessage(): String = errorMessage
    }
  }

  class AuthRequired private constructor() : LicenseListResult {
    companion object {
      @JvmField val INSTANCE: AuthRequired = AuthRequired()
    }
  }

  /** The signed-in account: none. */
  val userData: JBAData? = null

  /** Asks the licence server for the account's licences of [productCode]. */
  fun getAvailableLicenses(productCode: String): CompletableFuture<LicenseListResult> = CompletableFuture.supplyAsync {
    val server = System.getProperty("idea.license.server.url", "http://localhost:8736").trimEnd('/')
    try {
      val connection = URI("$server/licenses?productCode=$productCode").toURL().openConnection() as HttpURLConnection
      try {
        val code = connection.responseCode
        val body = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText().orEmpty()
        // A 200 answer always gives an empty list and its body is never read, unlike the IDE's
        // service, which lists the account's licences.
        if (code == 200) LicenseListResult.LicenseList(emptyList())
        else LicenseListResult.RequestDeclined(code.toString(), body)
      }
      finally {
        connection.disconnect()
      }
    }
    catch (e: java.io.IOException) {
      LicenseListResult.RequestFailed(e.toString())
    }
  }

  companion object {
    private val instance = JBAccountInfoService()
    @JvmStatic fun getInstance(): JBAccountInfoService? = instance
  }
}
