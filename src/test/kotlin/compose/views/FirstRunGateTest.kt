package compose.views

import com.jetbrains.toolbox.notUsed
import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OnboardingManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import jewel.JewelTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import navigation.LocalNavigator
import navigation.NavigatorImpl
import navigation.Screen
import java.lang.reflect.Proxy
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class FirstRunGateTest {
  private val agreement = object : EndUserAgreementManager {
    override var accepted = false
    override fun accept() { accepted = true }
  }
  private val storage = StorageManagerImpl(createTempDirectory("gate").toFile().resolve(".storage.json"), true)
  private val onboarding = OnboardingManagerImpl(storage)
  private val navigator = NavigatorImpl(Screen.Onboarding, CoroutineScope(Dispatchers.Default))

  @Test
  fun `onboarding then the user agreement gate the main screen`() = runComposeUiTest {
    setContent {
      CompositionLocalProvider(
        LocalNavigator provides navigator,
        LocalOnboardingManager provides onboarding,
        LocalEndUserAgreementManager provides agreement,
        LocalStatisticsManager provides notUsed<StatisticsManager>(),
        LocalOsIntegration provides notUsed<OSIntegrationManager>(),
      ) {
        JewelTheme(isDark = false) {
          when (navigator.current.collectAsState().value) {
            Screen.Onboarding -> Onboarding()
            Screen.EndUserAgreement -> EndUserAgreement()
            else -> Text("Main screen")
          }
        }
      }
    }

    onNodeWithText("Next").performClick()
    onNodeWithText("Next").performClick()
    onNodeWithText("Get Started").performClick()
    waitForIdle()
    assertTrue(storage.storage.value.technicalOnboardingFinished)
    assertEquals(Screen.EndUserAgreement, navigator.current.value)

    onNodeWithText("Accept").performClick()
    waitForIdle()
    assertTrue(agreement.accepted)
    onNodeWithText("Main screen").assertExists()
  }
}
