package com.intellij.docker.splitApi.registry

import fleet.rpc.client.RpcClient
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

/**
 * The backend's registry RPC. Children are listed by name under their parent's node id.
 */
@ApiStatus.Internal
interface DockerRegistryApi {
  companion object {
    fun getInstance(): DockerRegistryApi {
      return RpcClient.resolve(DockerRegistryApi::class.java)
    }
  }

  suspend fun getRegistriesFlow(): Flow<DockerRegistryEventDto>

  // Returns when the caller's scope ends.
  suspend fun watchRegistries()

  suspend fun getNamespaces(registryId: String): List<String>

  suspend fun getRepositories(registryId: String, namespaceId: String): List<String>

  suspend fun getTags(registryId: String, repositoryId: String): List<String>

  suspend fun deleteRegistry(registryId: String)
}
