package compose.views

import androidx.compose.runtime.MutableState

// Toggles the stored state; the value passed in is ignored
internal fun toggleCheckedHandler(checkedState: MutableState<Boolean>): (Boolean) -> Unit =
    {
        checkedState.value = !checkedState.value
    }
