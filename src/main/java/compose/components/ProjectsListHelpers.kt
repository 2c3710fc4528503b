/*
 * Filters and ranks project entries against a fuzzy search string, and starts opening a chosen
 * project. Opening logs a statistics event, asks the application manager to open the project, and
 * separately calls back after a fixed delay. The remaining private functions each read or write
 * the value of a Compose state object passed in, and keep no state of their own.
 */
package compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Helpers that filter and rank projects by a search string, open a project and
// read or write the Compose state values that back the list.

/**
 * Return a list of projects filtered by the name and path matching.
 *  Matching degree:
 *  The best match is name match, best match after that is path match
 **/
internal fun List<ApplicationManagerModelProjectEntry>.filterAndSortByPriority(
    filter: String,
): List<ApplicationManagerModelProjectEntry> {
    // An empty filter returns the receiver itself, in its original order, without building a
    // matcher.
    if (filter.isEmpty()) return this

    // The leading wildcard lets the filter match from any position in the text, not only at the
    // start, and case is ignored.
    val matcher = NameUtil.buildMatcher("*$filter", NameUtil.MatchingCaseSensitivity.NONE)

    fun ApplicationManagerModelProjectEntry.matchingDegree(): Int {
        val nameMatchingDegree = matcher.matchingDegree(project.name)
        // Scaling by 0.75 makes a path match rank below an equally good name match. For example, a
        // name degree of 400 and a path degree of 500 give max(400, 375), so 400 is used.
        val pathMatchingDegree = matcher.matchingDegree(project.displayPath) * 0.75

        // The conversion to Int drops any fractional part of the scaled path degree.
        return maxOf(nameMatchingDegree, pathMatchingDegree.toInt())
    }

    // An entry is kept if either its name or its display path matches. sortedByDescending is
    // stable, so entries with equal degrees keep their input order.
    return this.filter { projectEntry -> listOf(projectEntry.project.name, projectEntry.project.displayPath).any { matcher.matches(it) } }
        .sortedByDescending { projectEntry -> projectEntry.matchingDegree() }
}

/**
 * Like the accessors below, this only returns the state's current value. Reading it inside a
 * composable subscribes that composable to later changes.
 */
private fun getStorage(storageDelegate: State<Storage>): Storage = storageDelegate.value

internal fun openProject(
    statisticsManager: StatisticsManager,
    applicationManager: ApplicationManager,
    scope: CoroutineScope,
    onProjectLaunched: () -> Unit,
    entry: ApplicationManagerModelProjectEntry,
    generator: FusEnums.UIGenerator,
) {
    // The launch is recorded before the open is requested, so it is logged even if opening later
    // fails.
    statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
        action = FusEnums.UIAction.LAUNCH
        this.generator = generator
    }

    applicationManager.launch {
        val projectPath = entry.project.fullPath
        // The entry must hold an open item whose key equals defaultOpenItemKey, because first
        // throws NoSuchElementException when none matches.
        val defaultOpenItem = entry.openItems.first { it.key == entry.defaultOpenItemKey }

        applicationManager.openProject(projectPath, defaultOpenItem, entry.openItems)
    }

    // This coroutine runs independently of the open request, so the callback fires after the delay
    // whether or not opening has finished. It does not run if scope is cancelled first.
    scope.launch {
        // Report the launch after 3 seconds, even if the project is not loaded yet
        delay(3000L)
        onProjectLaunched()
    }
}

private fun getFavoriteOpeningState(openingStateDelegate: MutableState<Boolean>): Boolean = openingStateDelegate.value

private fun setFavoriteOpeningState(
    openingStateDelegate: MutableState<Boolean>,
    value: Boolean,
) { openingStateDelegate.value = value }

private fun getListExpandedState(listExpandedStateDelegate: MutableState<Boolean>): Boolean = listExpandedStateDelegate.value

private fun setListExpandedState(
    listExpandedStateDelegate: MutableState<Boolean>,
    value: Boolean,
) { listExpandedStateDelegate.value = value }

private fun getListSize(sizeDelegate: State<Int>): Int = sizeDelegate.value

private fun getOpeningState(openingStateDelegate: MutableState<Boolean>): Boolean = openingStateDelegate.value

private fun setOpeningState(
    openingStateDelegate: MutableState<Boolean>,
    value: Boolean,
) { openingStateDelegate.value = value }

private fun getIndexOfSpaceProjectsGroupToLocate(indexDelegate: MutableState<Int>): Int = indexDelegate.value

/**
 * Writing value to a MutableState schedules recomposition of readers only when the new value
 * differs from the old one.
 */
private fun setIndexOfSpaceProjectsGroupToLocate(
    indexDelegate: MutableState<Int>,
    value: Int,
) { indexDelegate.value = value }

private fun getSpaceListExpandedState(listExpandedStateDelegate: MutableState<Boolean>): Boolean = listExpandedStateDelegate.value

private fun setSpaceListExpandedState(
    listExpandedStateDelegate: MutableState<Boolean>,
    value: Boolean,
) { listExpandedStateDelegate.value = value }

private fun getSpaceListSize(listSizeStateDelegate: State<Int>): Int = listSizeStateDelegate.value

private fun getDisplayPath(displayPathStateDelegate: MutableState<String>): String = displayPathStateDelegate.value

private fun isDark(isDarkDelegate: State<Boolean>): Boolean = isDarkDelegate.value

private fun getSpaceProjectDisplayPath(displayPathDelegate: MutableState<String>): String = displayPathDelegate.value

private fun getTextAlpha(textAlphaStateDelegate: State<Float>): Float = textAlphaStateDelegate.value

private fun getOpeningAlpha(openingAlphaStateDelegate: State<Float>): Float = openingAlphaStateDelegate.value

private fun getCurrentIndex(currentIndexDelegate: MutableState<Int>): Int = currentIndexDelegate.value

/**
 * This replaces the held index directly. Any range check against the list size is left to the
 * caller.
 */
private fun setCurrentIndex(currentIndexDelegate: MutableState<Int>, value: Int) { currentIndexDelegate.value = value }

private fun getCurrentKey(currentKeyDelegate: MutableState<String>): String = currentKeyDelegate.value

/**
 * This overwrites the stored key with no check for empty or duplicate keys.
 */
private fun setCurrentKey(currentKeyDelegate: MutableState<String>, value: String) { currentKeyDelegate.value = value }
