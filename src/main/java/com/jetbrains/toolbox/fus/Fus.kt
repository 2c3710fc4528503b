/*
 * Declares the app's usage-statistics event ids, split into per-action counters and periodic
 * states. Each EventId takes a group and an event name. It also takes either a
 * FusFieldDescriptions class built by its block, or a list of field names with an empty block.
 * toSpaceCase inserts an underscore wherever a lowercase letter or digit is followed by an
 * uppercase one, splits on underscores, drops empty pieces and lowercases: "GitHub_CLI" becomes
 * "Git_Hub_CLI" and then "git hub cli".
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.lion3.EventId

/** "TOOL_TAB" and "LibSecret" become "tool tab" and "lib secret". */
fun Enum<*>.toSpaceCase(): String =
  name.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").split('_').filter { it.isNotEmpty() }.joinToString(" ").lowercase()

/** The usage-statistics events of the app. */
object Fus {
  // Events recorded when something happens, grouped by area.
  object Counters {
    object UI {
      val selfSettings = EventId("ui", "self.settings") { FusFieldDescriptions.SelfSettingsAction() }
      val toolAction = EventId("ui", "tool.action") { FusFieldDescriptions.ToolAction() }
      /**
       * Shares the ToolAction fields with toolAction but is counted as a separate event.
       */
      val toolOpenWebsite = EventId("ui", "tool.open.website") { FusFieldDescriptions.ToolAction() }
      val projects = EventId("ui", "projects") { FusFieldDescriptions.UIAction() }
      val leftoverIDEDirectories = EventId("ui", "leftover.ide.directories") { FusFieldDescriptions.UIAction() }
      val servicesActions = EventId("ui", "services.actions") { FusFieldDescriptions.ServicesAction() }
      /**
       * Untyped fields: only their names are given, and the block builds nothing.
       */
      val jetBrainsAccount = EventId("ui", "jetbrains.account", listOf("action", "generator")) {}
      val notifications = EventId("ui", "notifications", listOf("action", "generator", "type")) {}
      val projectLaunch = EventId("ui", "project.launch", listOf("source", "type")) {}
    }

    object Tools {
      val install = EventId("tools", "install") { FusFieldDescriptions.ToolActionInstall() }
    }

    object Performance {
      val windowActivated = EventId("performance", "window.activated") {}
      val windowDeactivated = EventId("performance", "window.deactivated") {}
    }

    object IdeIntegration {
      val notification = EventId("ide.integration", "notification") { FusFieldDescriptions.IdeNotification() }
    }
  }

  // Snapshots of the app's state, all in the "state" group.
  object States {
    val setting = EventId("state", "setting", listOf("setting", "state")) {}
    val tool = EventId("state", "tool", listOf("tool", "build", "type")) {}
    val localProjects = EventId("state", "local.projects") { FusFieldDescriptions.LocalProjects() }
    val projects = EventId("state", "projects") { FusFieldDescriptions.Projects() }
    val account = EventId("state", "account", listOf("account", "state")) {}
    val service = EventId("state", "service", listOf("service", "instances")) {}
    /**
     * Four named fields: first load, uptime, heap in MB and keychain.
     */
    val performance = EventId("state", "performance", listOf("first.load", "uptime", "heap.mb", "keychain")) {}
  }
}
