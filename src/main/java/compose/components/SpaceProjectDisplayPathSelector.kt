/*
 * Sort selector in compareBy style that returns the entry's project display path, typed as
 * nullable.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry

internal object SpaceProjectDisplayPathSelector : (ApplicationManagerModelProjectEntry) -> Comparable<*>? {
	override fun invoke(project: ApplicationManagerModelProjectEntry): Comparable<*>? = project.project.displayPath
}
