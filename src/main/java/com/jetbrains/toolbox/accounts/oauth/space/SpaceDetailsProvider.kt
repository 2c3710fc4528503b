/*
 * Makes two GETs and builds the account from them. The id joins the profile id and the host, so
 * for profile p1 on host h it is "p1@h", and the same profile id on two instances gives two
 * accounts. Without an organization name the host is used.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.fetchJson
import com.jetbrains.toolbox.accounts.string
import com.jetbrains.toolbox.errorResult
import java.net.URI

/** Reads an instance's organization and the signed-in profile. */
object SpaceDetailsProvider {
  /** Needs a download session in the context. */
  suspend fun fetchAccount(instanceUrl: String, token: SecureAccountToken): SpaceAccount {
    val organization = fetchJson("$instanceUrl/api/http/organization", token)
    val profile = fetchJson("$instanceUrl/api/http/team-directory/profiles/me", token)
    val domain = URI(instanceUrl).host
    return SpaceAccount(
      "${profile.string("id") ?: errorResult("No profile id from $instanceUrl")}@$domain",
      domain,
      instanceUrl,
      organization.string("name") ?: domain
    )
  }
}
