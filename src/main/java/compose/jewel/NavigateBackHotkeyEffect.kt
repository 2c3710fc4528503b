/*
 * Binds the navigateBack hotkey to the current navigator's back() while this is composed.
 */
package compose.jewel

import androidx.compose.runtime.Composable
import compose.navigation.navigateBack
import navigation.LocalNavigator

@Composable
fun NavigateBackHotkeyEffect() {
  val navigator = LocalNavigator.current
  HotkeyEffect(navigateBack) { navigator.back() }
}
