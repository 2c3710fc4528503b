/*
 * Enum types whose string forms come from toSpaceCase, with two exceptions: Account keeps its
 * declared names, and UISelectedItem.WHATS_NEW is written out by hand. State and Uptime also have
 * companion factories that pick a constant from a Boolean or a Duration, so callers can convert
 * raw values without branching themselves.
 */
package com.jetbrains.toolbox.fus

import java.time.Duration

object FusEnums {
  enum class State {
    ENABLED, DISABLED;

    override fun toString(): String = toSpaceCase()

    companion object {
      // True gives ENABLED and false gives DISABLED.
      fun of(b: Boolean) = if (b) ENABLED else DISABLED
    }
  }

  enum class LoginMethod {
    URL, TOKEN;

    override fun toString(): String = toSpaceCase()
  }

  enum class KeychainBackend {
    KWallet, LibSecret, Fallback;

    override fun toString(): String = toSpaceCase()
  }

  enum class UIAction {
    ACTION,
    ADD,
    CANCEL,
    CHANGE_LANGUAGE,
    CLOSE,
    DELETE,
    EXPAND_SECTION,
    INSTALL,
    INSTALL_ONE_MORE_INSTANCE,
    LAUNCH,
    LOG,
    LOGIN,
    LOGOUT,
    OK,
    OPEN,
    REGISTER,
    REMOVE,
    REORDER,
    RESTART,
    SEARCH,
    SEARCH_ACTIVATION,
    SHOW,
    SKIP,
    SWITCH,
    TROUBLESHOOT,
    UNINSTALL,
    UPDATE,
    UPDATE_ALL;

    override fun toString(): String = toSpaceCase()
  }

  enum class ToolSettingsField {
    CUSTOM_SETTINGS_DIRECTORIES,
    RENAME_USAGES,
    EAP_ENABLED;

    override fun toString(): String = toSpaceCase()
  }

  enum class ToolboxSettingsField {
    AUTOUPDATE_TOOLBOX,
    AUTOUPDATE_ALL_TOOLS,
    GLOBAL_HOTKEY,
    ROLLBACK,
    AUTORUN,
    SHELL_SCRIPTS,
    CUSTOM_LOCATION;

    override fun toString(): String = toSpaceCase()
  }

  enum class UITab {
    OVERVIEW,
    VERSIONS,
    SETTINGS,
    ABOUT;

    override fun toString(): String = toSpaceCase()
  }

  enum class SelfSettingsSection {
    CONFIGURATION,
    TOOLS,
    PROXY,
    INTERNAL;

    override fun toString(): String = toSpaceCase()
  }

  enum class UISelectedItem {
    ROLLBACK,
    INSTALL_SKIPPED,
    SETTINGS,
    UNINSTALL,
    SHOW,
    UPDATE,
    SKIP_UPDATE,
    DOWNGRADE,
    CONFIGURE_RESHARPER,
    OTHER_VERSIONS,
    REMOVE,
    WHATS_NEW;

    /**
     * The apostrophe in what's new is set by hand here, and every other constant goes through
     * toSpaceCase.
     */
    override fun toString(): String {
      return when (this) {
        WHATS_NEW -> "what's new"
        else -> toSpaceCase()
      }
    }
  }

  enum class UISource {
    TOOL_TAB,
    TOOL_SETTINGS,
    TOOLBOX_SETTINGS,
    HEADER,
    TOOL_OVERVIEW,
    TOOL_VERSIONS,
    OTHER_VERSIONS,
    SERVICE_TAB,
    SERVICE_OVERVIEW;

    override fun toString(): String = toSpaceCase()
  }

  enum class UIGenerator {
    MOUSE, KEYBOARD, HOTKEY, USER_INPUT, WINDOW_ACTIVATION;

    override fun toString(): String = toSpaceCase()
  }

  /**
   * There is no toString override here, so the text is the constant name exactly as declared, such
   * as JBA or Space.
   */
  enum class Account {
    JBA,
    TBE,
    Space
  }

  enum class NotificationType {
    CLOSE_IDES_PROMPT,
    COMPATIBILITY_ISSUES_NOTIFICATION,
    EDIT_PROXY_SETTINGS_PROMPT,
    PROGRESS_ERROR_PROMPT,
    UNINSTALL_CONFIRMATION,
    UNINSTALL_FEEDBACK_PROMPT,
    UNTRUSTED_CERTIFICATE_PROMPT;

    override fun toString(): String = toSpaceCase()
  }

  enum class ToolType {
    INSTALLED, MANUALLY_INSTALLED, CHILD_INSTALLED;

    override fun toString(): String = toSpaceCase()
  }

  enum class Uptime {
    LESS_THAN_MINUTE,
    LESS_THAN_TEN_MINUTES,
    LESS_THAN_SIX_HOURS,
    LESS_THAN_DAY,
    LESS_THAN_WEEK,
    MORE_THAN_WEEK;

    override fun toString(): String = toSpaceCase()

    companion object {
      // Branches are tested in order and each unit count is truncated, so the first matching bound
      // wins. For example, 59 seconds gives 0 minutes and LESS_THAN_MINUTE, and 9 minutes 59
      // seconds gives LESS_THAN_TEN_MINUTES. Likewise, 5 hours 59 minutes gives 5 hours and
      // LESS_THAN_SIX_HOURS, 23 hours gives 0 days and LESS_THAN_DAY, 6 days 23 hours gives
      // LESS_THAN_WEEK, and 7 days or more gives MORE_THAN_WEEK.
      fun of(d: Duration) = when {
        d.toMinutes() == 0L -> LESS_THAN_MINUTE
        d.toMinutes() < 10L -> LESS_THAN_TEN_MINUTES
        d.toHours() < 6L -> LESS_THAN_SIX_HOURS
        d.toDays() == 0L -> LESS_THAN_DAY
        d.toDays() < 7L -> LESS_THAN_WEEK
        else -> MORE_THAN_WEEK
      }
    }
  }
}
