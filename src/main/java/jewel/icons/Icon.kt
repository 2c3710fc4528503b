package jewel.icons

/** Receiver of the app's icons, which `jewel.icons.icon` declares as extension properties. */
object Icon
