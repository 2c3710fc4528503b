package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What the app remembers between runs that is not a user's choice; kept in `.storage.json`. */
@Serializable
data class Storage(
  @SerialName("preferred_keychain") val preferredKeychain: String? = null,
  @SerialName("keychain_backend") val keychainBackend: FusEnums.KeychainBackend? = null,
  /** Whether each projects list (the local one, or a Space instance's) is expanded. */
  @SerialName("display_project_lists") val displayProjectLists: Map<String, Boolean> = emptyMap(),
  @SerialName("last_started_version") val lastStartedVersion: String? = null,
  @SerialName("technical_onboarding_finished") val technicalOnboardingFinished: Boolean = false,
  /** "id:version" of each licence agreement the user accepted. */
  @SerialName("accepted_license_agreements") val acceptedLicenseAgreements: Set<String> = emptySet(),
  @SerialName("datalore_connected") val dataloreConnected: Boolean = false,
)
