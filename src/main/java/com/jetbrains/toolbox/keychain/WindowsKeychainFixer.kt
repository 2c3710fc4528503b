package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.manager.StorageManager

/** Repairs the keychain's entries on Windows; the backends here (the stand-in keychain's file) need none. */
class WindowsKeychainFixer(
  @Suppress("UNUSED_PARAMETER") storageManager: StorageManager,
  @Suppress("UNUSED_PARAMETER") keychain: KeychainImpl,
) {
  /**
   * Empty: it reads and changes nothing, whatever the backend.
   */
  fun fix() {}
}
