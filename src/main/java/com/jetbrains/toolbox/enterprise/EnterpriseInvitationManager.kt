package com.jetbrains.toolbox.enterprise

/**
 * Closing the offer of an enterprise config to the user goes through here.
 */
interface EnterpriseInvitationManager {
  /** Ends the pending invitation, whether it was accepted or rejected. */
  fun done()
}
