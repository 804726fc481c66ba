// Stand-in for the IDE's project ids and its open projects.
package com.intellij.platform.project

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable

@Serializable
data class ProjectId(val name: String)

val openProjects = ConcurrentHashMap<ProjectId, Project>()

fun findProjectOrNull(projectId: ProjectId): Project? = openProjects[projectId]
