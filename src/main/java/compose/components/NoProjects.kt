/*
 * Renders the empty-state screen for a project list and holds helpers over project entries.
 * NoProjects reads the navigator, statistics manager and translations from composition locals.
 * With no filter, it adds a link that logs an event and then switches to the Tools tab. The
 * helpers flatten each entry's VCS info to test whether given URLs come from Space repositories,
 * and order entries with favorites first.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import jewel.unit
import navigation.LocalNavigator

/**
 * mapFunction picks which string to compare, such as a clone URL, and entries it maps to null are
 * dropped. An empty urlsToCompareWith always yields false.
 */
internal fun List<ApplicationManagerModelProjectEntry>.isClonedFromSpace(urlsToCompareWith: List<String>, mapFunction: (VcsInfo) -> String?): Boolean {
    val spaceProjectURLs = this
        .flatMap { it.project.vcsInfo }
        .filter { it.repoProvider?.type == RepoType.Space }
        .mapNotNull { mapFunction(it) }

    return urlsToCompareWith.any { it in spaceProjectURLs }
}

// A non-empty filter keeps the incoming order untouched
private fun List<ApplicationManagerModelProjectEntry>.sortSpaceProjects(filter: String): List<ApplicationManagerModelProjectEntry> =
    when {
        filter.isNotEmpty() -> {
            this
        }

        else -> {
            // Negating favorite puts favorite projects first, because false sorts before
            // true; each group is then ordered by name.
            sortedWith(
                compareBy<ApplicationManagerModelProjectEntry>({ it.project.favorite.not() }, { it.project.name })
            )
        }
    }

@Composable
fun NoProjects(filter: String) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // Bottom padding of defaultTabHeight shifts the vertically centered content up by that height.
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = defaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(i18n.tr("No projects found"), style = MaterialTheme.typography.subtitle1)
        // A non-empty filter means a search matched nothing, so the hint about creating a first
        // project only shows when nothing is filtered.
        if (filter.isEmpty()) {
            Spacer(Modifier.height(1.unit))
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                // The click handler ignores which tag was clicked, so any link in the text reports
                // the event before switching tabs.
                TaggedText(
                    text = i18n.tr("[link]Install or open an IDE[/link] to create your first project"),
                    onClick = { _ ->
                        statisticsManager.reportAppWindowEvent("app_window.general.user_actions", mapOf("action_id" to "no_projects_install_or_open_ide"))
                        navigator.changeTab(Tab.Tools)
                    },
                )
            }
        }
    }
}
