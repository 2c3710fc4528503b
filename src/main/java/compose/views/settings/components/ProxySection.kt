/*
 * Renders a collapsible proxy settings section whose controls read the current settings from the
 * settings manager and write each edit back through one of its setters. An enable toggle reveals a
 * proxy type choice, then a panel for the chosen type (system settings link, configuration URL, or
 * host and port), then username and password inputs. The UI does not hold its own copy of these
 * values: it redraws when the manager publishes new settings, except for the password, which is
 * kept locally. When any show or hide animation finishes, the section is scrolled back into view.
 */
package compose.views.settings.components

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.datamodel.ProxyType

import compose.components.decorations.defaultTween
import compose.components.decorations.fastTween
import compose.components.decorations.FadeInOut
import compose.components.decorations.FastFadeInOut
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.Field
import compose.components.form.FormFields
import compose.components.form.defaultFieldPaddings
import compose.components.form.formField
import compose.components.LinkButton

import jewel.unit
import jewel.Input
import jewel.Label
import jewel.RadioButtonGroup
import jewel.RadioItem

import kotlinx.coroutines.launch

/**
 * viewExpanded decides whether the section is open, onViewToggle is called when its header is
 * clicked, and columnModifier is applied to the inner column.
 */
@Composable
fun ProxySection(
  onViewToggle: () -> Unit,
  columnModifier: Modifier = Modifier,
  viewExpanded: Boolean = false,
) {
  val settingsManager = LocalSettingsManager.current
  // Each new settings value triggers a recomposition, so every control below reflects the
  // manager's latest state rather than its own.
  val settings by settingsManager.settings.collectAsState()
  val osIntegration = LocalOsIntegration.current
  val i18n = LocalI18n.current

  // DISABLED has no label here; it is filtered out of the radio choices, so the "Disabled"
  // fallback in the lookup below does not come into play for it.
  val proxyTypeDescriptions = mapOf(
    ProxyType.SYSTEM to i18n.tr("Use system settings"),
    ProxyType.AUTOMATIC to i18n.tr("Automatic"),
    ProxyType.HTTP to i18n.tr("HTTP"),
    ProxyType.SOCKS to i18n.tr("SOCKS"),
  )

  // Once fields appear or disappear, the section is scrolled back into view.
  val sectionView = remember { BringIntoViewRequester() }
  // The scope is tied to this composable, so a pending scroll is cancelled if the section leaves
  // composition.
  val scope = rememberCoroutineScope()
  // Transitions report true when they start and false when they end; scrolling waits for the end,
  // so it uses the section's final size.
  fun onContentAnimation(running: Boolean) {
    if (!running) scope.launch { sectionView.bringIntoView() }
  }

  CollapsibleSection(title = i18n.tr("Proxy"), expanded = viewExpanded, onClick = onViewToggle) {
    // The requester is attached to the whole column, so bringIntoView targets the entire section
    // content.
    Column(columnModifier.bringIntoViewRequester(sectionView)) {
      // A disabled proxy type is presented as the system setting
      val proxyType = if (settings.proxy.type != ProxyType.DISABLED) {
        settings.proxy.type
      } else {
        ProxyType.SYSTEM
      }

      // Toggling also writes the displayed type, so a stored DISABLED type becomes SYSTEM. For
      // example, turning it on from enabled=false, type=DISABLED saves enabled=true, type=SYSTEM.
      BooleanPreference(
        text = i18n.tr("Enabled"),
        value = settings.proxy.enabled,
        onChange = { value ->
          settingsManager.setProxy(
            settings.proxy.copy(
              enabled = value,
              type = proxyType,
            )
          )
        },
        modifier = if (!settings.proxy.enabled) {
          // The FormFields.Proxy tag sits on the toggle while the proxy is off and moves to the
          // type field while it is on, so only one element carries it at a time.
          Modifier.formField(FormFields.Proxy)
        } else {
          Modifier
        },
        toggleModifier = Modifier.testTag("proxyIsEnabledToggle"),
      )

      // Everything below is shown only while the proxy is enabled, and both enter and exit report
      // to onContentAnimation.
      FadeInOut(
        visible = settings.proxy.enabled,
        enter = expandVertically(defaultTween()) + fadeIn(defaultTween()),
        exit = shrinkVertically(defaultTween()) + fadeOut(defaultTween()),
        onTransition = { onContentAnimation(it) },
      ) {
        // Paddings are resolved for left-to-right, so start and end keep the same values in
        // right-to-left layouts.
        val startPadding = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr)
        Column {
          Field(
            modifier = if (settings.proxy.enabled) Modifier.formField(FormFields.Proxy) else Modifier,
            paddingValues = PaddingValues(
              start = startPadding + 2.5.unit,
              top = defaultFieldPaddings.calculateTopPadding(),
              end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
              bottom = defaultFieldPaddings.calculateBottomPadding(),
            ),
          ) {
            // The choices are every ProxyType except DISABLED, in declaration order, and a
            // selection changes only the type.
            RadioButtonGroup(
              ProxyType.values().filterNot { it == ProxyType.DISABLED }
                .map {
                  RadioItem(proxyTypeDescriptions.getOrDefault(it, i18n.tr("Disabled")), it)
                },
              selectedValue = proxyType,
              onSelectedChanged = { newValue ->
                settingsManager.setProxyType(newValue)
              }
            )
          }

          // The three type panels stack at the top-start corner, and animateContentSize smooths
          // the height change while one fades out and another fades in.
          Box(
            modifier = Modifier.animateContentSize(fastTween()),
            contentAlignment = Alignment.TopStart,
          ) {
            // SYSTEM also covers a stored DISABLED type, since proxyType maps it to SYSTEM.
            FastFadeInOut(
              settings.proxy.enabled && proxyType == ProxyType.SYSTEM,
              onTransition = { onContentAnimation(it) },
            ) {
              Field(
                paddingValues = PaddingValues(
                  start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                  top = 2.unit,
                  end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                  bottom = 1.unit
                )
              ) {
                LinkButton(i18n.tr("Configure system proxy settings…"), {
                  osIntegration.openSystemProxy()
                })
              }
            }

            // Every keystroke in the URL input is saved immediately.
            FastFadeInOut(
              settings.proxy.enabled && proxyType == ProxyType.AUTOMATIC,
              onTransition = { onContentAnimation(it) },
            ) {
              Field {
                Input(
                  value = settings.proxy.configurationUrl,
                  label = i18n.tr("Configuration URL"),
                  onValueChange = { value ->
                    settingsManager.setProxyConfigurationUrl(value)
                  },
                )
              }
            }

            // HTTP and SOCKS share the same address and port inputs.
            FastFadeInOut(
              settings.proxy.enabled && (proxyType == ProxyType.HTTP || proxyType == ProxyType.SOCKS),
              onTransition = { onContentAnimation(it) },
            ) {
              Field {
                Input(
                  modifier = Modifier.weight(0.75f),
                  value = settings.proxy.host,
                  label = i18n.tr("Address"),
                  onValueChange = { value ->
                    settingsManager.setProxyHost(value)
                  },
                )

                // The weights split the width: three quarters for the address, a small gap, and a
                // fifth for the port.
                Spacer(modifier = Modifier.weight(0.05f))

                // Port 0 is shown as empty, and empty input saves 0. Text that toIntOrNull
                // rejects, such as "80a" or a number too large for an Int, returns early, so
                // nothing is saved and the field keeps its old value.
                Input(
                  modifier = Modifier.weight(0.2f),
                  value = if (settings.proxy.port == 0) "" else settings.proxy.port.toString(),
                  label = i18n.tr("Port"),
                  onValueChange = { str ->
                    val value = if (str.isEmpty()) 0 else str.toIntOrNull() ?: return@Input

                    settingsManager.setProxyPort(value)
                  },
                )
              }
            }
          }

          // The password input starts empty and shows only what was typed while this content stays
          // composed. The stored password is never read back into it.
          var savedPassword by remember { mutableStateOf("") }
          // Top padding is doubled to separate the credentials from the type-specific fields
          // above.
          Field(
            label = { Label(i18n.tr("Proxy credentials")) },
            paddingValues = PaddingValues(
              start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
              top = defaultFieldPaddings.calculateTopPadding() * 2,
              end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
              bottom = defaultFieldPaddings.calculateBottomPadding(),
            ),
          ) {
            Column {
              Input(
                value = settings.proxy.auth.username,
                label = i18n.tr("Username"),
                onValueChange = { value ->
                  settingsManager.setProxyUsername(value)
                },
              )

              // PasswordVisualTransformation masks only what is displayed; the setter receives the
              // typed text unchanged.
              Input(
                value = savedPassword,
                label = i18n.tr("Password"),
                onValueChange = { value ->
                  savedPassword = value
                  settingsManager.setProxyPassword(value)
                },
                visualTransformation = PasswordVisualTransformation(),
              )
            }
          }
        }
      }
    }
  }
}
