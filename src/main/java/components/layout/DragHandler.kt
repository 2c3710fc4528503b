/*
 * Moves an undecorated-style window by following the mouse during a drag. register snapshots the
 * window position and pointer position, then attaches a motion listener and a release listener.
 * Each drag event offsets the window by how far the pointer has travelled from that snapshot.
 * Releasing the button detaches both listeners, so register must be called again for every new
 * drag.
 */
package components.layout

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.IntOffset
import java.awt.MouseInfo
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

class DragHandler(private val window: ComposeWindow) {
    private var location = window.location.toComposeOffset()
    private var pointStart = MouseInfo.getPointerInfo().location.toComposeOffset()

    private val dragListener = object : MouseMotionAdapter() {
        override fun mouseDragged(event: MouseEvent) {
            drag()
        }
    }

    // Stops dragging once the mouse button is released
    private val removeListener = object : MouseAdapter() {
        override fun mouseReleased(event: MouseEvent) {
            window.removeMouseMotionListener(dragListener)
            window.removeMouseListener(this)
        }
    }

    fun register() {
        location = window.location.toComposeOffset()
        pointStart = MouseInfo.getPointerInfo().location.toComposeOffset()
        window.addMouseListener(removeListener)
        window.addMouseMotionListener(dragListener)
    }

    private fun drag() {
        val point = MouseInfo.getPointerInfo().location.toComposeOffset()
        // Pointer positions are screen coordinates from MouseInfo, so they stay stable while the
        // window moves; e.g. window (100,50), start (300,200), pointer (310,195) gives diff
        // (10,-5) and window (110,45).
        val diff = IntOffset(point.x - pointStart.x, point.y - pointStart.y)
        val newLocation = IntOffset(location.x + diff.x, location.y + diff.y)
        window.setLocation(newLocation.x, newLocation.y)
    }

    private fun Point.toComposeOffset() = IntOffset(x, y)
}
