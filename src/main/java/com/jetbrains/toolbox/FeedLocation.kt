package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator

/** Where a feed is downloaded from, and the credentials it needs there. */
data class FeedLocation(val url: String, val authenticator: Authenticator? = null)
