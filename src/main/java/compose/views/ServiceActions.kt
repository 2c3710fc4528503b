/*
 * Builds statistics events. logToolLinkClick logs a mouse open of a tool link, with the tool id
 * and the link type. spaceLogin returns a configuration lambda for a login action on the Space
 * service. The two public wrappers fix its login method to URL or token.
 */
package compose.views

import com.jetbrains.toolbox.datamodel.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.services.SPACE_SERVICE_ID

/** Logs the click on a link of [service]; the link opens the address itself. */
fun logToolLinkClick(
    statisticsManager: StatisticsManager,
    service: Service,
    additionalLink: ProductOverviewAdditionalLink
) =
    statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        tool = service.id
        linkType = additionalLink.type
    }

/**
 * Returns the field setup rather than logging, so callers hand it to the logger themselves. The
 * this. qualifiers are needed because the parameters shadow the fields of the same names.
 */
private fun spaceLogin(
    generator: FusEnums.UIGenerator,
    method: FusEnums.LoginMethod
): FusFieldDescriptions.ServicesAction.() -> Unit = {
    action = FusEnums.UIAction.LOGIN
    this.generator = generator
    this.method = method
    service = SPACE_SERVICE_ID
}

/**
 * Space login by URL, from the given generator.
 */
fun spaceUrlLoginData(generator: FusEnums.UIGenerator) = spaceLogin(generator, FusEnums.LoginMethod.URL)

/**
 * Space login by token, from the given generator.
 */
fun spaceTokenLoginData(generator: FusEnums.UIGenerator) = spaceLogin(generator, FusEnums.LoginMethod.TOKEN)
