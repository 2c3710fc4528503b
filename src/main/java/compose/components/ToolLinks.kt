/*
 * Renders a tool's web links as a vertical zebra list, each row showing an icon chosen by the
 * link's type. ToolLinks uses the feed item's additional links when there are any and otherwise
 * falls back to a single homepage link. Either way, a click logs a website-open usage counter, and
 * any caller-supplied custom links are appended after them. OtherVersionsLink differs from the
 * rest: it navigates to an in-app screen rather than opening a URL.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelAdditionalLink
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.layout.VerticalZebra
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Blog
import jewel.icons.icon.Documentation
import jewel.icons.icon.Download
import jewel.icons.icon.Feedback
import jewel.icons.icon.Home
import jewel.icons.icon.IssueTracker
import jewel.icons.icon.Link
import jewel.icons.icon.Slack
import jewel.icons.icon.Twitter
import jewel.icons.icon.WhatsNew
import jewel.icons.icon.YouTube
import navigation.LocalNavigator
import navigation.Screen

private val ICON_SIZE = 2.unit
private val LINK_PADDING = 1.5.unit
/**
 * Keys must match the link's type string exactly; ToolLink shows Icon.Link for any type missing
 * here.
 */
private val iconsByLinkType = mapOf(
    "homepage" to Icon.Home,
    "documentation" to Icon.Documentation,
    "blog" to Icon.Blog,
    "slack" to Icon.Slack,
    "twitter" to Icon.Twitter,
    "youtube" to Icon.YouTube,
    "feedback" to Icon.Feedback,
    "issuetracker" to Icon.IssueTracker,
    "whatsnew" to Icon.WhatsNew,
    "other" to Icon.Link
)

@Composable
fun ToolLinks(
    feedItem: ApplicationManagerModelRemoteFeedItem,
    customLinks: @Composable (() -> Unit)? = null
) {
    val productOverview = feedItem.productOverview
    val statisticsManager = LocalStatisticsManager.current

    ToolLinksList(
        links = {
            if (productOverview != null && productOverview.additionalLinks.isNotEmpty()) {
                // map is used only to emit one ToolLink per entry; the resulting list is
                // discarded.
                productOverview.additionalLinks.map {
                    ToolLink(it) {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                            action = FusEnums.UIAction.OPEN
                            generator = FusEnums.UIGenerator.MOUSE
                            tool = feedItem.applicationType
                            linkType = it.type
                        }
                    }
                }
            } else HomepageLink(feedItem.name, feedItem.homeUrl) {
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    tool = feedItem.applicationType
                    // The literal "homepage" matches the type HomepageLink assigns, so both
                    // branches report homepage clicks the same way.
                    linkType = "homepage"
                }
            }

            customLinks?.invoke()
        }
    )
}

/**
 * Builds a link of type "homepage" whose title fills {0} with the product name, e.g. "Foo" gives
 * "Foo homepage" before translation.
 */
@Composable
fun HomepageLink(productName: String, url: String, onClick: () -> Unit = {}) = ToolLink(
    ApplicationManagerModelAdditionalLink("homepage", LocalI18n.current.tr("{0} homepage", productName), url),
    onClick = onClick
)

@Composable
fun OtherVersionsLink(applicationType: String, toolName: String) {
    val navigator = LocalNavigator.current
    // No url is passed; the click opens the ToolVersions screen for this application type and tool
    // name.
    Link(
        text = LocalI18n.current.tr("Install other versions"),
        icon = Icon.Download,
        iconSize = ICON_SIZE,
        onClick = { navigator.navigate(Screen.ToolVersions(applicationType, toolName)) },
    )
}

@Composable
fun ToolLink(
    productLink: ApplicationManagerModelAdditionalLink,
    external: Boolean = true,
    onClick: () -> Unit = {}
) {
    // external defaults to true, so links are treated as external unless a caller opts out.
    Link(
        text = productLink.name,
        url = productLink.link,
        onClick = onClick,
        icon = if (iconsByLinkType.containsKey(productLink.type)) iconsByLinkType[productLink.type] else Icon.Link,
        iconSize = ICON_SIZE,
        isExternal = external
    )
}

@Composable
fun ToolLinksList(
    modifier: Modifier = Modifier,
    links: @Composable () -> Unit,
) {
    // Rows are separated by LINK_PADDING; everything emitted by links becomes part of the list.
    VerticalZebra(gap = LINK_PADDING, modifier = modifier) {
        links()
    }
}
