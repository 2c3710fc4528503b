package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem

/** The patches that, applied in order, lead from an installed build to the target build. */
data class InstallPatchSequence(val patches: List<RemotePatchItem>)
