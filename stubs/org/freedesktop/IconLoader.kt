// Stand-in for the tray library's icon loader.
package org.freedesktop

import java.io.InputStream

object IconLoader {
  /** Reads raw A,R,G,B pixels, rows top to bottom, as a StatusNotifierItem pixmap. */
  fun loadPixmap(width: Int, height: Int, stream: InputStream): Pixmap {
    val data = stream.readNBytes(width * height * 4)
    require(data.size == width * height * 4) { "$width x $height icon has ${data.size} bytes" }
    return Pixmap(width, height, data)
  }
}
