/*
 * Exposes and sets the technical onboarding flag kept in storage. The flow mirrors storage in a
 * scope of its own, started eagerly and seeded with the current value, so it reads correctly at
 * once; finish and reset write a copy of the storage state with the flag changed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class OnboardingManagerImpl(private val storageManager: StorageManager) : OnboardingManager {
  override val technicalOnboardingFinished: StateFlow<Boolean> = storageManager.storage
    .map { it.technicalOnboardingFinished }
    .stateIn(
      CoroutineScope(Dispatchers.Default),
      SharingStarted.Eagerly,
      storageManager.storage.value.technicalOnboardingFinished
    )

  override fun finish() = setFinished(true)

  override fun reset() = setFinished(false)

  private fun setFinished(finished: Boolean) =
    storageManager.storage.update { it.copy(technicalOnboardingFinished = finished) }
}
