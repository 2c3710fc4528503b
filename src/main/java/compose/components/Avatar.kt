package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import jewel.unit

// Mid-tone backgrounds that keep white initials readable in the light and the dark theme.
private val avatarColors =
    listOf(0xFF3574F0, 0xFF5FB865, 0xFFE55765, 0xFF8B5CF6, 0xFFE08855, 0xFF2AA7A0, 0xFFC94F9F).map(::Color)

/** The initials of [text] on a colour picked by [content], so one project or account keeps one colour. */
@Composable
fun Avatar(text: String, content: String, size: Dp = 4.unit, shape: Shape = CircleShape) {
    // Words split at space, hyphen, underscore and dot; empty pieces are dropped. So "my-tool box"
    // gives "MT", and an empty [text] gives no initials.
    val initials = text.split(' ', '-', '_', '.')
        .filter(String::isNotEmpty)
        .take(2)
        .joinToString("") { it.take(1) }
        .uppercase()
    // floorMod keeps the index within 0..6 even for a negative hashCode. String.hashCode depends
    // only on the characters, so a given [content] always gets the same colour.
    Box(
        Modifier.size(size).background(avatarColors[Math.floorMod(content.hashCode(), avatarColors.size)], shape),
        contentAlignment = Alignment.Center
    ) {
        // The font is 40% of the avatar, e.g. 1.6 units on the default 4-unit size.
        Text(
            initials,
            color = Color.White,
            fontSize = with(LocalDensity.current) { (size * 0.4f).toSp() },
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/** The Space mark beside project titles; placeholder art, a violet rounded square. */
@Composable
fun SpaceIcon() = Box(Modifier.size(2.unit).background(Color(0xFF8B5CF6), RoundedCornerShape(25)))
