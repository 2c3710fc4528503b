package unnamed

import java.util.concurrent.ConcurrentHashMap

/** Keeps callbacks given to native code reachable, so the GC cannot take them while native code may call them. */
object NativeCallbackHolder {
  private val held = ConcurrentHashMap.newKeySet<Any>()

  /**
   * Nothing is ever removed, so each held callback stays reachable as long as the process runs.
   */
  fun <T : Any> hold(callback: T): T = callback.also(held::add)
}
