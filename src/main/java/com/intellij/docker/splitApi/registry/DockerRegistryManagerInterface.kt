/*
 * Contract for a manager that lists the root node presentations of the known registries, as the
 * Services view reads them.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.docker.registry.node.presentation.DockerRegistryRootNodePresentation
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface DockerRegistryManagerInterface {
  fun getDockerRegistryPresentations(): List<DockerRegistryRootNodePresentation>
}
