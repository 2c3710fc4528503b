/*
 * Reads third-party.txt from the context class loader once per entry into the composition and
 * shows one link with its licence below for each line. A missing resource gives an empty list.
 */
package views

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import components.layout.View
import compose.components.Link
import compose.components.decorations.SecondaryText
import jewel.unit

/** The open-source libraries the app ships, one `name|licence|url` line each in third-party.txt. */
@Composable
fun ThirdParty() = View {
    val libraries = remember {
        Thread.currentThread().contextClassLoader.getResource("third-party.txt")
            ?.readText()
            .orEmpty()
            .lines()
            .filter(String::isNotBlank)
            .map { it.split('|') }
    }
    // Destructuring needs at least three '|' parts; a shorter line throws
    // IndexOutOfBoundsException, and any parts past the third are ignored.
    libraries.forEach { (name, licence, url) ->
        Link(name, Modifier.padding(top = 1.unit), url = url)
        SecondaryText(licence)
    }
}
