package com.jetbrains.toolbox

/** A server certificate that is not trusted yet, shown to the user to accept or reject. */
data class CertificateTrustRequest(
  val id: String,
  val subject: String,
  val issuer: String,
  val validTo: String,
  val sha256fingerprint: String,
)
