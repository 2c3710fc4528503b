package compose.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.datamodel.WhatsNew
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalUpdateManager
import components.layout.View
import compose.jewel.SimpleHtmlView
import jewel.Button
import kotlinx.coroutines.launch

/**
 * What the pending update of the app brings (the text it opened with, kept once the update is unpacked), with the
 * button that applies it.
 */
@Composable
fun WhatsNewInLatestApp() {
    val updateManager = LocalUpdateManager.current
    val info = updateManager.status.collectAsState().value
    // Remember keeps the first value seen, so the text stays after the status drops it. If it is
    // null at first, the view stays empty for its lifetime, because the null is cached too.
    val whatsNew = remember { info.whatsNew } ?: return
    View(button = {
        Button(
            LocalI18n.current.tr("Update"),
            { updateManager.launch { updateManager.update(false) } },
            enabled = info.updateAvailable && !info.updateRunning,
            isDefault = true
        )
    }) {
        SimpleHtmlView(whatsNew.html)
    }
}

/** What the running version of the app brought. */
@Composable
fun WhatsNewInCurrentApp(whatsNew: WhatsNew) = View {
    SimpleHtmlView(whatsNew.html)
}
