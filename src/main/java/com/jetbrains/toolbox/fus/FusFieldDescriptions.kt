/*
 * Typed field sets for the usage-statistics events. Each class extends EventFields and declares
 * properties delegated to field<T>(). A subclass carries its parent's fields as well, so
 * SelfSettingsAction reports action, generator, section and language.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.lion3.EventFields

/** The fields of the usage-statistics events. */
object FusFieldDescriptions {
  /**
   * Open so that the settings, tool and services actions inherit action and generator.
   */
  open class UIAction : EventFields() {
    var action by field<FusEnums.UIAction>()
    var generator by field<FusEnums.UIGenerator>()
  }

  class SelfSettingsAction : UIAction() {
    var section by field<FusEnums.SelfSettingsSection>()
    var language by field<String>()
  }

  class ToolAction : UIAction() {
    var tool by field<String>()
    var linkType by field<String>()
  }

  class ServicesAction : UIAction() {
    var method by field<FusEnums.LoginMethod>()
    var service by field<String>()
  }

  class IdeNotification : EventFields() {
    var action by field<String>()
    var tool by field<String>()
    var from by field<String>()
    var to by field<String>()
  }

  /**
   * Open so that LocalProjects adds its favorites, hidden and custom-icon counts to all and space.
   */
  open class Projects : EventFields() {
    var all by field<Int>()
    var space by field<Int>()
  }

  class LocalProjects : Projects() {
    var favorites by field<Int>()
    var hidden by field<Int>()
    var withCustomIcon by field<Int>()
  }

  /**
   * The tool install fields, separate from the UI action classes.
   */
  class ToolActionInstall : EventFields() {
    var id by field<Int>()
    var product by field<String>()
    var stage by field<String>()
    var build by field<String>()
    var result by field<String>()
  }
}
