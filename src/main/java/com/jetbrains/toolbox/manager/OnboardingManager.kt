package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

/** The first-run screens that show the app's technical basics. */
interface OnboardingManager {
  /**
   * A StateFlow, so a collector gets the current value at once.
   */
  val technicalOnboardingFinished: StateFlow<Boolean>
  fun finish()
  fun reset()
}
