package com.jetbrains.toolbox

/** The user agreement that has to be accepted once before the app is used. */
interface EndUserAgreementManager {
  val accepted: Boolean
  fun accept()
}

/** Keeps the acceptance in the user's Java preferences. */
class EndUserAgreementManagerImpl : EndUserAgreementManager {
  /**
   * Any stored value other than "true", including no value at all, counts as not accepted.
   */
  override val accepted: Boolean get() = JavaPreferences.read(APP_PREFERENCES_PATH, ACCEPTED_KEY) == "true"

  override fun accept() = JavaPreferences.write(APP_PREFERENCES_PATH, ACCEPTED_KEY, "true")

  private companion object {
    const val ACCEPTED_KEY = "user_agreement_accepted"
  }
}
