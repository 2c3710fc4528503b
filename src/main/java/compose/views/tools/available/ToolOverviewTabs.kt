/*
 * Tabs of a not-installed tool's overview; each name doubles as translation key.
 */
package compose.views.tools.available

enum class ToolOverviewTabs { Overview }
