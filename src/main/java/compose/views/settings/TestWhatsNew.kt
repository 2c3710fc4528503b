/*
 * Builds a test screen that renders clipboard text as HTML whenever the link button is pressed.
 */
package compose.views.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalOsIntegration
import components.layout.View
import compose.components.LinkButton
import compose.jewel.SimpleHtmlView
import jewel.unit

@Composable
fun TestWhatsNew() {
    // Starts empty, so the view shows nothing until the first paste; remember keeps the text
    // across recompositions.
    var html by remember { mutableStateOf("") }
    val osIntegrationManager = LocalOsIntegration.current
    View {
        LinkButton(
            "Paste value from clipboard",
            { html = osIntegrationManager.fromClipboard }
        )
        Spacer(Modifier.height(1.unit))
        // Reading html here makes each paste recompose this view with the new text.
        SimpleHtmlView(html)
    }
}
