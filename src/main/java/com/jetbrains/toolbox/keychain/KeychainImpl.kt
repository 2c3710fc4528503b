package com.jetbrains.toolbox.keychain

import com.jetbrains.keychain.CredentialStore
import com.jetbrains.toolbox.fus.FusEnums

/** The app's secrets (passwords, tokens) in the keychain backend that was chosen for this machine. */
class KeychainImpl(private val store: CredentialStore) {
  /**
   * valueOf throws unless the store's name matches a KeychainBackend constant exactly, so
   * construction fails for any other store.
   */
  val backend: FusEnums.KeychainBackend = FusEnums.KeychainBackend.valueOf(store.name)

  fun getPassword(service: String, account: String): String? = store.read(service, account)

  fun setPassword(service: String, account: String, password: String?) = store.write(service, account, password)
}
