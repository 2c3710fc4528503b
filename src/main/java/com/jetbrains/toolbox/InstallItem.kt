package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/** A feed build to install; a null targetChannel means a new channel, a null patch a full download. */
data class InstallItem(
  val targetChannel: LocalChannel?,
  val remoteItem: RemoteFeedItem,
  val patch: InstallPatchSequence?
)
