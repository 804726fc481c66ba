/*
 * Serializable event messages report registry changes, each carrying a registry's id and name; the
 * sealed hierarchy lets a receiver handle existing, added, removed and refreshed registries
 * exhaustively in a when expression.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.platform.project.ProjectId
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Serializable
sealed interface DockerRegistryEventDto {
  @Serializable
  data class RegistryExisting(
    val registry: DockerRegistryDto,
  ) : DockerRegistryEventDto

  @Serializable
  data class RegistryAdded(
    val registry: DockerRegistryDto,
  ) : DockerRegistryEventDto

  @Serializable
  data class RegistryRemoved(
    val registry: DockerRegistryDto,
  ) : DockerRegistryEventDto


  /**
   * Unlike the other events, this one also carries a previous id in oldId and a ProjectId besides
   * the registry.
   */
  @Serializable
  data class RegistryRefreshed(
    val oldId: String,
    val registry: DockerRegistryDto,
    val projectId: ProjectId,
  ) : DockerRegistryEventDto
}

@ApiStatus.Internal
@Serializable
data class DockerRegistryDto(
  val id: String,
  val name: String,
)
