/*
 * Node types of the registry tree that the Services view shows: one root per registry, with
 * namespace, repository and tag nodes below it, plus Loading and Failed placeholders that have an
 * empty id. The base class fixes each node's id and the text that toString returns.
 * getRegistryPresentation builds a root from a registry DTO, so id gone with name missing reads
 * "missing [gone]".
 */
package com.intellij.docker.registry.node.presentation

import com.intellij.docker.splitApi.registry.DockerRegistryDto

// Node ids key the children's caches, so they are paths under the registry's id.
abstract class DockerRegistryNodePresentationBase(val nodeId: String, private val text: String) {
  final override fun toString(): String = text
}

data class RootNodePresentationData(val id: String, val label: String)

class DockerRegistryRootNodePresentation(val rootNodePresentationData: RootNodePresentationData) :
  DockerRegistryNodePresentationBase(rootNodePresentationData.id, "${rootNodePresentationData.label} [${rootNodePresentationData.id}]") {
  fun asService(): DockerRegistryRootNodePresentation = this
}

fun getRegistryPresentation(registryDto: DockerRegistryDto): DockerRegistryRootNodePresentation {
  return DockerRegistryRootNodePresentation(RootNodePresentationData(registryDto.id, registryDto.name))
}

/**
 * The base declares toString final, so this data class generates no toString and still shows the
 * bracketed name and id; its equals and hashCode compare all three fields.
 */
data class DockerRegistryNamespaceNodePresentationData(val registryId: String, val namespaceId: String, val namespaceName: String) :
  DockerRegistryNodePresentationBase(namespaceId, "$namespaceName [$namespaceId]")

data class DockerRegistryRepositoryNodePresentationData(val registryId: String, val repositoryId: String, val repositoryName: String) :
  DockerRegistryNodePresentationBase(repositoryId, "$repositoryName [$repositoryId]")

class DockerRegistryTagNodePresentation(tagId: String, tagName: String) : DockerRegistryNodePresentationBase(tagId, tagName)

class Loading : DockerRegistryNodePresentationBase("", "Loading...")

class Failed(ex: Exception) : DockerRegistryNodePresentationBase("", "Failed: ${ex.message}")
