/*
 * Builds the filters that fail a completion proposal when the text looks like a credential or
 * private key. Each regex-based filter tests the caret's last line joined with the suggestion, so
 * a secret that is started before the caret and finished by the suggestion is still caught. START
 * and END keep most patterns from matching inside longer words. The JSON Web Token filter differs:
 * it scans only the suggestion, and a match counts only after its parts decode.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.filter

import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import java.util.Base64

/**
 * This is a lookbehind, so the match must begin at the start of the input or right after a quote
 * or whitespace character, and that character is not part of the match; in `key="AKIA…"` the quote
 * satisfies it.
 */
private const val START = "(?<=[\"'\\s]|^)"
/**
 * This is the matching lookahead: the token must be followed by a quote, whitespace or the end of
 * the input.
 */
private const val END = "(?=[\"'\\s]|$)"

private fun secretFilter(lastLine: String, description: String, vararg regexp: Regex): ProposalFilter.Adapter = object : ProposalFilter.Adapter(description) {
  // Concatenating without a separator and using contains (find anywhere) means that a lastLine
  // ending in `"ghp_` plus a suggestion holding the remaining 36 characters matches the GitHub
  // pattern and fails the proposal.
  override fun checkRaw(proposal: RawMLCompletionProposal): Boolean = !regexp.any { (lastLine + proposal.suggestion).contains(it) }
}

fun secretFilters(lastLine: String): Array<ProposalFilter.Adapter> {
  // These markers become regexes without START or END, so they match anywhere in the joined text,
  // including mid-word.
  val privateKeyMarkers = listOf(
    "BEGIN DSA PRIVATE KEY",
    "BEGIN EC PRIVATE KEY",
    "BEGIN OPENSSH PRIVATE KEY",
    "BEGIN PGP PRIVATE KEY BLOCK",
    "BEGIN PRIVATE KEY",
    "BEGIN RSA PRIVATE KEY",
    "BEGIN SSH2 ENCRYPTED PRIVATE KEY",
    "PuTTY-User-Key-File-2",
  )
  return arrayOf(
//    Artifactory
    secretFilter(lastLine, "Artifactory secret", """${START}AKC[a-zA-Z0-9]{10,}$END""".toRegex(), """${START}AP[\dABCDEF][a-zA-Z0-9]{8,}$END""".toRegex()),
    //    AWS Access Key ID
    secretFilter(lastLine, "AWS Access Key", """${START}AKIA[0-9A-Z]{16}$END""".toRegex()),
    //    Azure Storage Account access key
    secretFilter(lastLine, "Azure Storage Account access key", """$START(AccountKey=)?[a-zA-Z0-9+/=]{88}$END""".toRegex()),
    //    Basic auth information in URI
    secretFilter(lastLine, "Basic auth URI", """$START[a-zA-Z][a-zA-Z0-9+.-]*://[^:/?#\[\]@!$&'()*+,;=\s]+:[^:/?#\[\]@!$&'()*+,;=\s]+@(?=[\w'"]|$)""".toRegex()),
    //    Cloudant
    secretFilter(lastLine, "Cloudant secret", """${START}https?://[\w-]+:([0-9a-f]{64})@[\w-]+\.cloudant\.com$END""".toRegex(RegexOption.IGNORE_CASE),
                 """${START}https?://[\w-]+:([a-z]{24})@[\w-]+\.cloudant\.com$END""".toRegex(RegexOption.IGNORE_CASE),),
    //    Discord Bot token
    secretFilter(lastLine, "Discord Bot Token", """$START[MN][a-zA-Z\d_-]{23}\.[a-zA-Z\d_-]{6}\.[a-zA-Z\d_-]{27}$END""".toRegex()),
    //    Github personal access token
    secretFilter(lastLine, "GitHub Token", """$START(ghp|gho|ghu|ghs|ghr)_[A-Za-z0-9_]{36}$END""".toRegex()),
    //    Mailchimp API key
    secretFilter(lastLine, "Mailchimp Access Key", """$START[0-9a-z]{32}-us[0-9]{1,2}$END""".toRegex()),
    //    NPM access tokens
    secretFilter(lastLine, "NPM token", """$START//.+/:_authToken=\s*((npm_.+)|([A-Fa-f0-9-]{36})).*$END""".toRegex()),
    //    Private Key
    secretFilter(lastLine, "Private Key", *privateKeyMarkers.map { it.toRegex() }.toTypedArray()),
    //    SendGrid API Key
    secretFilter(lastLine, "SendGrid API Key", """${START}SG\.[a-zA-Z0-9_-]{22}\.[a-zA-Z0-9_-]{43}$END""".toRegex()),
    //    Slack token
    secretFilter(lastLine, "Slack Token", """${START}xox[abposr]-(?:\d+-)+[a-z0-9]+$END""".toRegex(RegexOption.IGNORE_CASE),
                 """${START}https://hooks\.slack\.com/services/T[a-zA-Z0-9_]+/B[a-zA-Z0-9_]+/[a-zA-Z0-9_]+$END""".toRegex(RegexOption.IGNORE_CASE),),
    //    Square OAuth secret
    secretFilter(lastLine, "Square OAuth Secret", """${START}sq0csp-[0-9A-Za-z\\_-]{43}$END""".toRegex()),
    //    Stripe access token or Stripe restricted access token
    secretFilter(lastLine, "Stripe Access Key", """$START[rs]k_live_[0-9a-zA-Z]{24}$END""".toRegex()),
    //    Twilio API Key
    secretFilter(lastLine, "Twilio API Key", """${START}AC[a-z0-9]{32}$END""".toRegex(), """${START}SK[a-z0-9]{32}$END""".toRegex()),
    //    JWT: rejected only if its header and payload decode to JSON
    object : ProposalFilter.Adapter("JSON Web Token") {
      // The optional `\.?` and third part let a two-part token with no signature match as well.
      private val regexp = """${START}eyJ[A-Za-z0-9-_=]+\.[A-Za-z0-9-_=]+\.?[A-Za-z0-9-_.+/=]*$END""".toRegex()
      // Only the suggestion is scanned here, not lastLine; the proposal fails as soon as any match
      // passes isValid.
      override fun checkRaw(proposal: RawMLCompletionProposal): Boolean = regexp.findAll(proposal.suggestion).none { isValid(it) }

      private fun isValid(it: MatchResult): Boolean {
        // Counts the dot-separated parts already decoded, so that only the first two are parsed as
        // JSON.
        var c = 0
        for (h in it.value.split(".")) {
          try {
            // Every part, not only the first two, must be valid Base64url; a '+' or '/' in the
            // third part throws, which rejects that match as a token.
            val s = String(Base64.getUrlDecoder().decode(h.toByteArray(Charsets.US_ASCII)), Charsets.UTF_8)
            if(c++ < 2) JsonParser.parseString(s)
          }
          catch (e: JsonSyntaxException) {
            return false
          }
          catch (e: IllegalArgumentException) {
            return false
          }
        }
        return true
      }
    }
  )
}
