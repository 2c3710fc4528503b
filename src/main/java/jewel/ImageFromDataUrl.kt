/*
 * Turns a data URL into an image. ImageFromDataUrl remembers a painter keyed on the URL and the
 * screen density, so decoding runs again only when either changes. Without a painter, it draws a
 * box in the divider colour with the small shape at the same alpha instead. decodeImage parses the
 * URL with DataUrl, loads SVG through the vector loader, and decodes anything else as an encoded
 * bitmap through Skia.
 */
package jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.DataUrl
import org.jetbrains.skia.Image as SkiaImage
import org.tinylog.kotlin.Logger
import unnamed.DIVIDER_COLOR

/**
 * The image in a `data:` URL (SVG or a raster format); a faint placeholder when the URL is missing or cannot be
 * decoded.
 */
@Composable
fun ImageFromDataUrl(dataUrl: String?, contentDescription: String, modifier: Modifier = Modifier, alpha: Float = 1f) {
  val density = LocalDensity.current
  val painter = remember(dataUrl, density) { dataUrl?.let { decodeImage(it, density) } }
  if (painter != null) Image(painter, contentDescription, modifier, alpha = alpha)
  else Box(modifier.background(DIVIDER_COLOR.current.copy(alpha = alpha), MaterialTheme.shapes.small))
}

/**
 * Returns null when DataUrl cannot parse the URL, and turns any exception from parsing or decoding
 * into null with a warning, so bad data shows the placeholder instead of breaking composition.
 */
private fun decodeImage(url: String, density: Density): Painter? = try {
  DataUrl.fromString(url)?.let {
    val bytes = it.rawData()
    // Only the exact media type image/svg+xml takes the SVG path, where density sizes the vector;
    // every other type goes to the bitmap decoder.
    if (it.mediaType == "image/svg+xml") @Suppress("DEPRECATION") loadSvgPainter(bytes.inputStream(), density)
    else BitmapPainter(SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap())
  }
} catch (e: Exception) {
  // Logs only the first 64 characters, since a data URL carries the whole image.
  Logger.warn(e) { "Cannot decode image ${url.take(64)}" }
  null
}
