package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.demo.LocalI18n
import compose.navigation.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.plus

val LocalNavigator: ProvidableCompositionLocal<Navigator> = compositionLocalOf {
	error("Navigator is not provided to this composition")
}

/**
 * Back stack with the current screen first. Navigating to Main leaves only Main; a screen with the id
 * of the current one, or a modal replacing a modal of its kind, takes the current one's place.
 * current and previousScreen follow the stack unconfined, so they are up to date when a change returns.
 */
class NavigatorImpl(startScreen: Screen, scope: CoroutineScope) : Navigator {
	private val stack = MutableStateFlow(listOf(startScreen))

	override val current = flow { stack.collect(FirstElementCollector(this)) }
		.stateIn(scope + Dispatchers.Unconfined, SharingStarted.Eagerly, startScreen)
	override val previousScreen = flow<Screen?> { stack.collect(SecondElementCollector(this)) }
		.stateIn(scope + Dispatchers.Unconfined, SharingStarted.Eagerly, null)
	override var mainPageTab by mutableStateOf(Tab.Tools)
		private set

	override fun navigate(screen: Screen) = stack.update {
		val top = it.first()
		when {
			screen == Screen.Main -> listOf(screen)
			top.id == screen.id || !screen.allowNavigation && top::class == screen::class -> listOf(screen) + it.drop(1)
			else -> listOf(screen) + it
		}
	}

	override fun back(force: Boolean): Boolean {
		var left = false
		stack.update {
			left = it.size > 1 && (force || it.first().allowNavigation)
			if (left) it.drop(1) else it
		}
		return left
	}

	override fun changeTab(tab: Tab) {
		mainPageTab = tab
	}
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
