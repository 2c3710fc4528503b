package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.JavaPreferences

/** Shares the account login with the IDEs, which read it from the user's Java preferences. */
class IntellijPreferenceManager {
  /** A null [idToken] takes the shared login away. */
  fun shareLogin(idToken: String?) {
    // The key is removed outright rather than written with an empty encoded value.
    if (idToken == null) JavaPreferences.removeEncodedJavaPreference(JavaPreferences.idTokenKeyName)
    else JavaPreferences.writeEncodedJavaPreference(JavaPreferences.idTokenKeyName, idToken)
  }
}
