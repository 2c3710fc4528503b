/*
 * Copies five values fixed at construction into a FusFieldDescriptions.ToolActionInstall record.
 * The tool name goes into its product field, and each call overwrites what those fields held.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

class ToolInstallLogger(
  private val id: Int,
  private val tool: String,
  private val stage: String,
  private val build: String,
  private val result: String
) {
  operator fun invoke(install: FusFieldDescriptions.ToolActionInstall) {
    install.also {
      it.id = id
      it.product = tool
      it.stage = stage
      it.build = build
      it.result = result
    }
  }
}
