package com.jetbrains.toolbox

/** What the services ask of the window and the tray. */
sealed interface UIEvent {
  data object ShowWindow : UIEvent
  /**
   * Unlike ShowWindow, this also disposes the window.
   */
  data object HideAndDisposeWindow : UIEvent
  data object SwitchToServicesTab : UIEvent
  data class UntrustedCertificatePrompt(val request: CertificateTrustRequest) : UIEvent
  data class ProxyCredentialsRequired(val proxyUrl: String) : UIEvent
  /**
   * Shown inside the window, where Notification appears as a tray balloon.
   */
  data class InAppNotification(val message: String) : UIEvent
  /** A notification that the tray shows as a balloon. */
  data class Notification(val message: String) : UIEvent
}
