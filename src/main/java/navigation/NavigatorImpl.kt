package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.toolbox.demo.LocalI18n
import compose.navigation.Navigator

/**
 * Defaults to null, so reading it outside a provider yields no navigator.
 */
val LocalNavigator: ProvidableCompositionLocal<Navigator?> = compositionLocalOf {
	null
}

val Navigator.backLabel: String
	@Composable get() {
		val i18n = LocalI18n.current
		val previous = previousScreen.value
		// The main screen has no title, so the label falls back to the translated main tab name;
		// with no previous screen it shows the translated "Back".
		return if (previous == Screen.Main) {
			i18n.tr(mainPageTab.name)
		} else {
			previous?.title ?: i18n.tr("Back")
		}
	}
