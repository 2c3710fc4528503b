/*
 * Shows a tool's license agreement as HTML, with a footer where the user must tick a checkbox
 * before the install button is enabled. The application manager and translations come from
 * composition locals. Install accepts the agreement and then installs the tool inside a coroutine
 * launched on the manager. Cancel declines the agreement.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n

import components.layout.ViewBody
import components.layout.ViewFooter

import compose.jewel.NavigateBackHotkeyEffect
import compose.jewel.SimpleHtmlView

import jewel.Button
import jewel.Checkbox
import jewel.unit

import kotlinx.coroutines.launch

import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING

@Composable
fun LicenseAgreement(toolAndItem: ToolAndItem)
{
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    NavigateBackHotkeyEffect()
    Column{
        // This can be null. In that case the body shows an empty HTML string and neither button
        // does anything when clicked.
        val licenseAgreement = toolAndItem.item.licenseAgreement
        // The weight of 1f gives the body all the height left over, which keeps the footer pinned
        // to the bottom.
        ViewBody(PaddingValues(horizontal = APP_HORIZONTAL_PADDING), Modifier.weight(1f)) {
            SimpleHtmlView(licenseAgreement?.fullHtml ?: "", Modifier.padding(top = APP_VERTICAL_PADDING))
        }

        ViewFooter(Modifier.padding(PaddingValues(start = APP_HORIZONTAL_PADDING, top = APP_VERTICAL_PADDING, bottom = APP_VERTICAL_PADDING))) {
            Column {
                // This starts as false each time the composable enters composition, so Install
                // stays disabled until the box is ticked.
                var agree by remember { mutableStateOf(false) }
                Checkbox(i18n.tr("I have read and agree with these terms and conditions"), agree, { agree = it }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(2.unit))
                Row() {
                    Button(
                        i18n.tra(
                            "Install {{toolName}}", "toolName" to toolAndItem.tool.name
                        ), {
                            if (licenseAgreement != null) {
                                // Install follows acceptance in the same coroutine, so it is only
                                // reached after acceptLicenseAgreement returns normally.
                                applicationManager.launch {
                                    applicationManager.acceptLicenseAgreement(licenseAgreement)
                                    toolAndItem.install()
                                }
                            }
                        }, enabled = agree, isDefault = true
                    )
                    Spacer(Modifier.size(1.unit))
                    Button(
                        i18n.tr("Cancel"), {
                            if (licenseAgreement != null) {
                                // Declining is called directly from the click handler, not
                                // launched in a coroutine like acceptance.
                                applicationManager.declineLicenseAgreement(licenseAgreement)
                            }
                        }
                    )
                }
            }
        }
    }
}
