package com.jetbrains.toolbox.util

import java.security.MessageDigest

/**
 * Returns 32 bytes. Each call makes its own digest, because MessageDigest instances are not
 * thread-safe.
 */
fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

/** Upper-case hex bytes joined by colons, as certificate viewers show a fingerprint. */
fun ByteArray.fingerprint(): String = joinToString(":") { "%02X".format(it) }
