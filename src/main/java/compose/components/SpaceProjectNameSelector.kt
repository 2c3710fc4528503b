/*
 * Sort selector in compareBy style that returns the entry's project name, typed as nullable.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry

internal object SpaceProjectNameSelector : (ApplicationManagerModelProjectEntry) -> Comparable<*>? {
	override fun invoke(project: ApplicationManagerModelProjectEntry): Comparable<*>? = project.project.name
}
