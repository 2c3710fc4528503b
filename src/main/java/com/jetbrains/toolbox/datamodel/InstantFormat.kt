package com.jetbrains.toolbox.datamodel

import java.time.Instant

/** Such as "2024-06-01T10:00:00Z". */
fun Instant.toISOString(): String = toString()
