/*
 * Gives each Tab a composable title by translating its enum name through LocalI18n.
 */
package navigation

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.demo.LocalI18n

val Tab.title: String
	@Composable get() {
		val i18n = LocalI18n.current
		return i18n.tr(name)
	}
