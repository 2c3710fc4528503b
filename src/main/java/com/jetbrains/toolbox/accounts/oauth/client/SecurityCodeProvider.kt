package com.jetbrains.toolbox.accounts.oauth.client

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** The random codes of a sign-in (PKCE verifier, state) and the S256 challenge of a verifier. */
class SecurityCodeProvider {
  private val random = SecureRandom()
  private val base64 = Base64.getUrlEncoder().withoutPadding()

  /**
   * 32 random bytes give 43 base64url characters without padding.
   */
  fun newCode(): String = base64.encodeToString(ByteArray(32).also(random::nextBytes))

  /**
   * The verifier is base64url text, so its UTF-8 bytes are its ASCII bytes.
   */
  fun challenge(verifier: String): String =
    base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
}
