package com.jetbrains.toolbox

/** The tabs of the main page; each name is shown translated. */
enum class Tab { Tools, Projects, Services }
