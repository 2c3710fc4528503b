/*
 * Lays out the window's scaffold content in a full-size column, with an optional drag strip on
 * top. The strip appears only when the window in the composition is an undecorated ComposeWindow.
 * Each press on the strip calls register() on a new DragHandler for that window. The scaffold
 * content is then called with the toolbox window as receiver.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.pointer.pointerInput
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.UpdateInfo
import components.layout.DragHandler
import jewel.unit

/** The window's content; an undecorated window gets a strip at its top to move it by. */
@Composable
internal fun ToolboxWindowContentLayout(
  scaffoldState: ScaffoldState,
  toolboxWindow: ToolboxWindow,
  state: State<ModelJson>,
  updates: State<UpdateInfo>,
) {
  // The safe cast gives null for any other window type, which hides the strip.
  val window = LocalApplicationWindow.current.window as? ComposeWindow
  Column(Modifier.fillMaxSize()) {
    if (window != null && window.isUndecorated) {
      // pointerInput is keyed on window, so the gesture loop restarts if a different window is
      // provided.
      Box(Modifier.fillMaxWidth().height(1.unit).background(MaterialTheme.colors.background).pointerInput(window) {
        // awaitEachGesture runs the block once per gesture, so every press registers a fresh
        // DragHandler.
        awaitEachGesture {
          awaitFirstDown()
          DragHandler(window).register()
        }
      })
    }
    with(toolboxWindow) { ToolboxWindowScaffoldContent(scaffoldState, state, updates) }
  }
}
