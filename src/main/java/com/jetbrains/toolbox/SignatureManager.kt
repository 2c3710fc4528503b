package com.jetbrains.toolbox

import java.io.DataInputStream
import java.io.InputStream
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** The DER bytes of the first PEM block in [pem]; text around the block is allowed. */
internal fun pemBytes(pem: String): ByteArray = Base64.getMimeDecoder().decode(
  pem.substringAfter("-----BEGIN ").substringAfter("-----").substringBefore("-----END"))

/**
 * Checks the envelope every feed comes in: the ASCII [MAGIC], the signature's length as two big-endian bytes,
 * the Ed25519 signature of the payload, then the payload. The trusted public key is the resource [KEY_RESOURCE].
 */
class SignatureManager {
  // Construction throws when the key resource is absent.
  private val publicKey = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(pemBytes(
    SignatureManager::class.java.getResource(KEY_RESOURCE)!!.readText())))

  /** Runs [block] on the payload once its signature has been checked; nothing unchecked reaches the block. */
  fun <T> consumeAndVerify(data: InputStream, block: (InputStream) -> T): T {
    val input = DataInputStream(data)
    // readNBytes returns fewer bytes at end of stream, so input shorter than MAGIC also fails
    // here.
    if (!input.readNBytes(MAGIC.length).contentEquals(MAGIC.toByteArray())) errorResult("The feed is not signed")
    // Two bytes give at most 65,535. A 64-byte Ed25519 signature is preceded by 0x00 0x40.
    val signature = input.readNBytes(input.readUnsignedShort())
    // The whole payload is read into memory before checking, so block never reads ahead of the
    // check.
    val payload = input.readAllBytes()
    val verifier = Signature.getInstance("Ed25519").apply { initVerify(publicKey) }
    verifier.update(payload)
    // verify throws on a malformed signature, and that counts as a mismatch.
    if (!runCatching { verifier.verify(signature) }.getOrDefault(false))
      errorResult("The feed's signature does not match")
    return block(payload.inputStream())
  }

  companion object {
    const val MAGIC = "TBSF1"
    const val KEY_RESOURCE = "/feed-signing-key.pem"
  }
}
