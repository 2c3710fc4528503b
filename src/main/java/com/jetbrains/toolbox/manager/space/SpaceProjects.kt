package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

// The starred projects of a Space account with their repositories; only `data` is read.
@Serializable
data class SpaceProjects(val data: List<Project>) {
  @Serializable
  data class Project(val id: String, val name: String, val repos: List<Repo>)

  @Serializable
  data class Repo(val id: String, val name: String)
}
