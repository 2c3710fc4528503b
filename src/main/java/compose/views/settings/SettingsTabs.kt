/*
 * Names the two tabs the settings screen can show.
 */
package compose.views.settings

enum class SettingsTabs { Settings, About }
