/*
 * Feeds the Services view its registry tree. The roots come from the frontend registry manager,
 * and getChildren picks the next level by node type and asks that same manager for it.
 */
package com.intellij.docker.view.registry

import com.intellij.docker.registry.node.presentation.DockerRegistryNamespaceNodePresentationData
import com.intellij.docker.registry.node.presentation.DockerRegistryNodePresentationBase
import com.intellij.docker.registry.node.presentation.DockerRegistryRepositoryNodePresentationData
import com.intellij.docker.registry.node.presentation.DockerRegistryRootNodePresentation
import com.intellij.docker.splitApi.registry.FrontendDockerRegistryManager
import com.intellij.execution.services.ServiceViewContributor
import com.intellij.openapi.project.Project

internal class DockerRegistryServiceViewContributor : ServiceViewContributor<DockerRegistryNodePresentationBase> {
  override fun getServices(project: Project): List<DockerRegistryNodePresentationBase> {
    // The project is not used, so every project gets the same list of registry roots.
    return FrontendDockerRegistryManager.getInstance().getDockerRegistryPresentations()
  }

  fun getChildren(project: Project, service: DockerRegistryNodePresentationBase): List<DockerRegistryNodePresentationBase> {
    val manager = FrontendDockerRegistryManager.getInstance()
    // Tag nodes and the Loading and Failed placeholders reach the else branch, so they never have
    // children.
    return when (service) {
      is DockerRegistryRootNodePresentation -> manager.getNamespacePresentations(project, service.rootNodePresentationData)
      is DockerRegistryNamespaceNodePresentationData -> manager.getRepositoryPresentations(project, service)
      is DockerRegistryRepositoryNodePresentationData -> manager.getTagPresentations(project, service)
      else -> emptyList()
    }
  }
}
