/*
 * Edits a directory path as local draft text that reaches the caller only once it is valid. The
 * draft resets whenever the caller's value changes, and the error is recomputed from the draft on
 * each change. commit is the single gate: it reports the text only when it differs from value and
 * passes the validator. Enter, leaving the field and the directory chooser all go through commit.
 */
package compose.components.form

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import javax.swing.JFileChooser
import jewel.Button
import jewel.unit
import unnamed.SECONDARY_TEXT_COLOR

/**
 * A directory path field with a [buttonText] button that opens a directory chooser. Text that
 * [validator] accepts (returns null for) goes to [onValueChange] on Enter, on leaving the field, or
 * from the chooser; otherwise its message shows in place of [hint].
 */
@Composable
fun PathInput(
    value: String,
    onValueChange: (String) -> Unit,
    buttonText: String,
    label: String,
    placeholder: String,
    hint: String,
    validator: (String) -> String?,
) {
    val window = LocalApplicationWindow.current
    // Holds the latest callback, so commit, which the focus and key handlers capture, reports to
    // the current one.
    val report by rememberUpdatedState(onValueChange)
    // Keyed on value, so a change from outside replaces any unsaved edits.
    var text by remember(value) { mutableStateOf(value) }
    val error = remember(text) { validator(text) }
    fun commit() {
        // The validator runs again here rather than using error, because the chooser sets text and
        // commits within one click, before error is recomputed.
        if (text != value && validator(text) == null) report(text)
    }
    Field(description = {
        Text(
            error ?: hint,
            color = if (error != null) MaterialTheme.colors.error else SECONDARY_TEXT_COLOR.current,
            style = MaterialTheme.typography.body2,
        )
    }) {
        // The key handler returns false so that Enter still reaches the text field after the
        // commit.
        OutlinedTextField(
            text, { text = it },
            Modifier.weight(1f).onFocusChanged { if (!it.isFocused) commit() }
                .onPreviewKeyEvent { if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) commit(); false },
            label = { Text(label) }, placeholder = { Text(placeholder) }, isError = error != null, singleLine = true,
        )
        Spacer(Modifier.width(1.unit))
        Button(buttonText, onClick = {
            window.preventWindowFocusLoss {
                // The chooser opens at the current text, or at the placeholder when the field is
                // empty.
                val chooser = JFileChooser(text.ifEmpty { placeholder }).apply {
                    fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                    dialogTitle = label
                }
                // A cancelled dialog leaves the text unchanged. An approved choice is committed at
                // once, and if it is invalid it stays as the draft with its error shown.
                if (chooser.showOpenDialog(window.window) == JFileChooser.APPROVE_OPTION) {
                    text = chooser.selectedFile.absolutePath
                    commit()
                }
            }
        })
    }
}
