package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.entry.AppNativeApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import java.net.URI

/**
 * Routes the arguments of a launch: `jetbrains://` URLs go to the protocol handler, an IDE's
 * [ENTERPRISE_TOKEN_REQUEST] is answered by the enterprise auth manager, anything else opens the window.
 */
class NativeApi(
    private val exitAfterInit: Boolean,
    private val enterpriseIntelliJAuthManager: EnterpriseIntelliJAuthManager,
    private val protocolHandler: JetBrainsProtocolHandler,
    private val showWindow: () -> Unit,
) : AppNativeApi, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {

    override fun shouldExitAfterInit(): Boolean = exitAfterInit

    override fun handleMessageFromSecondInstance(args: Array<String>): String {
        // Options starting with "--" are dropped, leaving URLs, a token request or other
        // arguments.
        val arguments = args.filterNot { it.startsWith("--") }
        Logger.info("Arguments from a second instance: ${blurTokens(arguments)}")
        // A second instance never counts as the first launch, so empty arguments open the window.
        return handleCommandLineArguments(arguments, isFirstLaunch = false)
    }

    override fun handleUrl(url: String) {
        // Returns at once; the SupervisorJob keeps one failing handler from cancelling later ones.
        launch {
            if (!protocolHandler.handle(URI(url))) {
                Logger.warn("No handler for ${blurTokens(listOf(url))}")
            }
        }
    }

    override fun openWindow() = showWindow()

    /**
     * An empty argument list opens the window unless [isFirstLaunch]: the first launch shows the
     * window itself. The reply is the token for a token request and empty otherwise.
     */
    fun handleCommandLineArguments(args: List<String>, isFirstLaunch: Boolean): String {
        if (args.firstOrNull() == ENTERPRISE_TOKEN_REQUEST) {
            // Blocks the caller until the token is ready, since the reply to the second instance
            // is the token.
            return runBlocking { enterpriseIntelliJAuthManager.handleTokenRequest(args.drop(1)) }
        }
        val urls = args.filter { it.startsWith(PROTOCOL_PREFIX, ignoreCase = true) }
        urls.forEach(::handleUrl)
        if (urls.size < args.size || (args.isEmpty() && !isFirstLaunch)) {
            openWindow()
        }
        return ""
    }

    /** Masks the values of token-like `name=value` pairs, in URL queries or as whole arguments. */
    fun blurTokens(args: List<String>): String = args.joinToString(" ") { it.replace(TOKEN_VALUE, "$1***") }

    private companion object {
        const val PROTOCOL_PREFIX = "jetbrains://"
        const val ENTERPRISE_TOKEN_REQUEST = "enterprise-token"
        /**
         * Group 1 keeps the name and "=": "a?token=abc&b=1" logs as "a?token=***&b=1", and
         * "--id-token=x" as "--id-token=***".
         */
        val TOKEN_VALUE = Regex("""(?i)((?:^|[?&;])[^=&;?]*(?:token|code|secret|password)[^=&;?]*=)[^&;#\s]*""")
    }
}
