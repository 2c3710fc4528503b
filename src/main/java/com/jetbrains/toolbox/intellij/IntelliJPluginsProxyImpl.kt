package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.AccountManager

/** No plugin operation is asked of it yet; it takes what installing plugins into the tools needs. */
class IntelliJPluginsProxyImpl(
    localApplications: LocalApplications,
    accountManager: AccountManager,
    settingsManager: SettingsManager,
    downloadManager: DownloadManager
) : IntelliJPluginsProxy
