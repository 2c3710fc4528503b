package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonPrimitive

/** Feed-wide key/value settings from a feed's "properties" object. */
data class FeedProperties(val values: Map<String, JsonPrimitive> = emptyMap())
