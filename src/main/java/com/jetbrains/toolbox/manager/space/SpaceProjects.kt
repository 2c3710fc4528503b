package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

// A page of the starred projects of a Space account with their repositories; `next` is where the following page starts.
@Serializable
data class SpaceProjects(val data: List<Project>, val next: String? = null, val totalCount: Int = 0) {
  @Serializable
  data class Project(val id: String, val name: String, val repos: List<Repo>)

  @Serializable
  data class Repo(val id: String, val name: String)
}
