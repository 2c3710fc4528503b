/*
 * Keeps one global key chord grabbed on the X server from a daemon thread that owns the X
 * connection. setHotkey only stores the wanted chord and starts that thread once. The thread
 * compares the stored chord with the one it applied, releases the old grab, grabs the new one
 * under every lock-key combination, and polls the connection for matching key presses.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.unix.X11
import compose.navigation.Hotkey
import java.awt.EventQueue
import java.awt.event.InputEvent.ALT_DOWN_MASK
import java.awt.event.InputEvent.CTRL_DOWN_MASK
import java.awt.event.InputEvent.META_DOWN_MASK
import java.awt.event.InputEvent.SHIFT_DOWN_MASK
import java.awt.event.KeyEvent
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

/**
 * One system-wide key chord, in [Hotkey.store]'s form, that runs [hotkeyTrigger] on the AWT event thread. It is
 * grabbed from the X server; Wayland lets no app grab keys, and other systems are not served.
 */
class GlobalHotkey(@Suppress("UNUSED_PARAMETER") trayIcon: TrayIcon, private val hotkeyTrigger: () -> Unit) {
  /**
   * Written by setHotkey and read by the listener thread each poll; volatile so the listener sees
   * a new chord without taking a lock.
   */
  @Volatile
  private var wanted = ""
  /**
   * Set once and never cleared; later setHotkey calls only change wanted.
   */
  private var listener: Thread? = null

  /** An empty [hotkey] releases the chord. */
  @Synchronized
  fun setHotkey(hotkey: String) {
    // Outside an X11 session, wanted is left unchanged and no thread is started.
    if (!OS.isLinux || OS.isLinuxWayland() || System.getenv("DISPLAY").isNullOrEmpty()) {
      if (hotkey.isNotEmpty()) Logger.info("A global hotkey needs an X11 session")
      return
    }
    wanted = hotkey
    if (listener == null) listener = thread(isDaemon = true, name = "Global hotkey") { listen() }
  }

  /** The X connection is used from this thread only; changes of [wanted] are applied between polls. */
  private fun listen() {
    val x11 = X11.INSTANCE
    val display = x11.XOpenDisplay(null) ?: return Logger.warn("Cannot open the X display for the global hotkey")
    val root = x11.XDefaultRootWindow(display)
    val event = X11.XEvent()
    var applied = ""
    // The X keycode and X modifier mask now grabbed, or null when nothing is held.
    var grabbed: Pair<Int, Int>? = null
    while (true) {
      val hotkey = wanted
      if (hotkey != applied) {
        // The old chord is released under all four lock combinations it was grabbed with.
        grabbed?.let { (keycode, modifiers) ->
          LOCKS.forEach { x11.XUngrabKey(display, keycode, modifiers or it, root) }
        }
        // An unparsable chord, or one whose key has no keysym entry, leaves grabbed null.
        grabbed = if (hotkey.isEmpty()) null else parse(hotkey)?.let { (keyCode, modifiers) ->
          val keycode = x11.XKeysymToKeycode(display, x11.XStringToKeysym(KEYSYMS.getValue(keyCode))).toInt() and 0xff
          // AWT modifier bits are mapped to X masks and added together; Ctrl+Alt gives ControlMask
          // plus Mod1Mask.
          val xModifiers = X_MODIFIERS.filterKeys { modifiers and it != 0 }.values.sum()
          var failed = false
          // X reports grab errors asynchronously, for example when another client already holds
          // the chord. This handler only records that an error happened.
          val previous = x11.XSetErrorHandler { _, _ -> failed = true; 0 }
          LOCKS.forEach {
            x11.XGrabKey(display, keycode, xModifiers or it, root, 1, X11.GrabModeAsync, X11.GrabModeAsync)
          }
          // XSync waits until the server has handled the grabs, so any error reaches the handler
          // before the previous handler is restored.
          x11.XSync(display, false)
          x11.XSetErrorHandler(previous)
          // If any one of the four grabs failed, all four are released, so the chord is not held
          // only partly.
          if (failed) {
            LOCKS.forEach { x11.XUngrabKey(display, keycode, xModifiers or it, root) }
            null
          } else keycode to xModifiers
        }
        if (hotkey.isNotEmpty() && grabbed == null) Logger.warn("Cannot grab the global hotkey $hotkey")
        else Logger.info("Global hotkey: '$hotkey'")
        // Recorded even when the grab failed, so a failing chord is not retried on every poll.
        applied = hotkey
      }
      while (x11.XPending(display) > 0) {
        x11.XNextEvent(display, event)
        if (event.type != X11.KeyPress) continue
        val key = event.getTypedValue(X11.XKeyEvent::class.java) as X11.XKeyEvent
        // The state is masked down to Shift, Control, Mod1 and Mod4. Caps Lock or Num Lock being
        // on therefore still matches, and the trigger runs on the AWT event thread.
        if (grabbed == key.keycode to (key.state and X_MODIFIERS.values.sum())) EventQueue.invokeLater(hotkeyTrigger)
      }
      // Polling every 50 ms means a new chord takes effect within about that delay.
      Thread.sleep(50)
    }
  }

  private companion object {
    /** Caps Lock and Num Lock must not keep the chord from working. */
    val LOCKS = listOf(0, X11.LockMask, X11.Mod2Mask, X11.LockMask or X11.Mod2Mask)
    /**
     * Maps AWT modifier masks to their X modifier masks.
     */
    val X_MODIFIERS = mapOf(SHIFT_DOWN_MASK to X11.ShiftMask, CTRL_DOWN_MASK to X11.ControlMask,
      ALT_DOWN_MASK to X11.Mod1Mask, META_DOWN_MASK to X11.Mod4Mask)

    /** AWT key codes that can make a chord, with their X keysym names. */
    val KEYSYMS: Map<Int, String> = buildMap {
      ('A'..'Z').forEach { put(it.code, it.lowercase()) }
      ('0'..'9').forEach { put(it.code, it.toString()) }
      (0..11).forEach { put(KeyEvent.VK_F1 + it, "F${it + 1}") }
      (0..9).forEach { put(KeyEvent.VK_NUMPAD0 + it, "KP_$it") }
      put(KeyEvent.VK_SPACE, "space"); put(KeyEvent.VK_ENTER, "Return"); put(KeyEvent.VK_TAB, "Tab")
      put(KeyEvent.VK_BACK_SPACE, "BackSpace"); put(KeyEvent.VK_INSERT, "Insert"); put(KeyEvent.VK_DELETE, "Delete")
      put(KeyEvent.VK_HOME, "Home"); put(KeyEvent.VK_END, "End")
      put(KeyEvent.VK_PAGE_UP, "Prior"); put(KeyEvent.VK_PAGE_DOWN, "Next")
      put(KeyEvent.VK_LEFT, "Left"); put(KeyEvent.VK_RIGHT, "Right")
      put(KeyEvent.VK_UP, "Up"); put(KeyEvent.VK_DOWN, "Down")
      put(KeyEvent.VK_COMMA, "comma"); put(KeyEvent.VK_PERIOD, "period"); put(KeyEvent.VK_MINUS, "minus")
      put(KeyEvent.VK_EQUALS, "equal"); put(KeyEvent.VK_SLASH, "slash"); put(KeyEvent.VK_BACK_SLASH, "backslash")
      put(KeyEvent.VK_SEMICOLON, "semicolon"); put(KeyEvent.VK_QUOTE, "apostrophe")
      put(KeyEvent.VK_BACK_QUOTE, "grave")
      put(KeyEvent.VK_OPEN_BRACKET, "bracketleft"); put(KeyEvent.VK_CLOSE_BRACKET, "bracketright")
      put(KeyEvent.VK_PRINTSCREEN, "Print"); put(KeyEvent.VK_PAUSE, "Pause")
    }

    /** The AWT key code and modifiers of [hotkey], in [Hotkey.store]'s form. */
    fun parse(hotkey: String): Pair<Int, Int>? = Hotkey.parse(hotkey)
      ?.takeIf { it.keyCode in KEYSYMS }
      ?.let { it.keyCode to it.modifiers }
  }
}
