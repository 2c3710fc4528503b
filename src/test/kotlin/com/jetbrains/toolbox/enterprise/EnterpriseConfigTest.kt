package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.unusedShellScripts
import com.jetbrains.keychain.selectBackend
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.LoggingNotifications
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.keychain.KeychainImpl
import compose.views.logIn
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class EnterpriseConfigTest {
  private val dir: File = Files.createTempDirectory("enterprise").toFile()
  private val ui = UIGlobalState()
  private val shellScripts = unusedShellScripts
  private val settings =
    SettingsManagerImpl(dir / ".settings.json", StorageManagerImpl(dir / ".storage.json", false), KeychainImpl(selectBackend(dir, null)), shellScripts)
  private val certificates = CertificateManagerImpl(settings, ui, dir / "certificates.p12")
  private val config = TbeMachineConfig("https://tbe.example.com", "Example Corp", "data:image/png;base64,")

  private fun configManager() = EnterpriseConfigManagerImpl(certificates, dir / "accepted.json", dir / "machine-config.json")

  @Test
  fun `a machine config found on disk is proposed, and accepted with a login it is the config in force`() = runBlocking {
    (dir / "machine-config.json").writeText(config.toJson())
    val configManager = configManager()
    val invitations = EnterpriseInvitationManagerImpl(settings, configManager, LoggingNotifications(), ui)
    val proposed = withTimeout(5_000) { ui.state.filterIsInstance<UIModalState.CandidateEnterpriseConfig>().first() }
    assertEquals(config, proposed.config.config)
    assertEquals(null, configManager.solidConfig.value)

    val signedIn = ToolboxEnterpriseAccount("user", "user@example.com", config.tbeServerUrl)
    val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ToolboxEnterpriseAccountProvider::class.java)) { _, method, _ ->
      error("${method.name} not used: the account is signed in already")
    } as ToolboxEnterpriseAccountProvider
    logIn(signedIn, provider, configManager, proposed.config, invitations)

    assertEquals(config, configManager.solidConfig.value)
    assertIs<UIModalState.Normal>(ui.state.value)
    assertEquals(config, configManager().solidConfig.value, "the accepted config holds on the next start")
  }
}
