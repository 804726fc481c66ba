/*
 * Keeps an application-wide frontend copy of the Docker registry tree (registries, then
 * namespaces, repositories and tags) for the Services view. The registry list follows an event
 * stream from the backend `DockerRegistryApi`. Lower levels are loaded only when asked for: a
 * getter returns the cached list, or starts a background load and returns a single `Loading` node.
 * When that load finishes, it stores the list or a `Failed` node and publishes a reset, so the
 * view asks again and gets the result. The three maps form a chain: registry id → namespace nodes
 * → repository nodes → tags. `clearCaches` walks this chain to drop a registry's whole subtree.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.node.presentation.DockerRegistryNamespaceNodePresentationData
import com.intellij.docker.registry.node.presentation.DockerRegistryNodePresentationBase
import com.intellij.docker.registry.node.presentation.DockerRegistryRepositoryNodePresentationData
import com.intellij.docker.registry.node.presentation.DockerRegistryRootNodePresentation
import com.intellij.docker.registry.node.presentation.DockerRegistryTagNodePresentation
import com.intellij.docker.registry.node.presentation.Failed
import com.intellij.docker.registry.node.presentation.Loading
import com.intellij.docker.registry.node.presentation.RootNodePresentationData
import com.intellij.docker.registry.node.presentation.getRegistryPresentation
import com.intellij.docker.view.registry.DockerRegistryServiceViewContributor
import com.intellij.execution.services.ServiceEventListener
import com.intellij.execution.services.ServiceViewManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import fleet.rpc.client.durable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
internal class FrontendDockerRegistryManager :
  DockerRegistryManagerInterface {
  companion object {
    fun getInstance(): FrontendDockerRegistryManager {
      return ApplicationManager.getApplication().getService(FrontendDockerRegistryManager::class.java)
    }
  }

  /**
   * Event collection, the watch request, loads and deletions all run in this named child scope, so
   * they end with it.
   */
  private val cs: CoroutineScope = DockerMainCoroutineScopeHolder.getInstance()
    .createNamedChildScope("Frontend Docker Registry Manager")

  /**
   * Written from the event coroutine and from `removeRegistry`, and read by the view.
   * Copy-on-write lets readers iterate without locking. Order is insertion order; a refreshed
   * registry keeps its slot.
   */
  private val registriesCache: CopyOnWriteArrayList<DockerRegistryRootNodePresentation> = CopyOnWriteArrayList()
  // regId -> namespaces list
  private val namespacesCache: ConcurrentHashMap<String, List<DockerRegistryNodePresentationBase>> = ConcurrentHashMap()
  // nsId -> repositories list
  private val repositoriesCache: ConcurrentHashMap<String, List<DockerRegistryNodePresentationBase>> = ConcurrentHashMap()
  // repoId -> tags list
  private val tagsCache: ConcurrentHashMap<String, List<DockerRegistryNodePresentationBase>> = ConcurrentHashMap()

  init {
    cs.launch {
      durable {
        val registryApi = DockerRegistryApi.getInstance()
        // collectLatest cancels the handling of an event when a newer one arrives. Existing and
        // Added are treated alike: the registry is appended to the list unless it is listed already.
        registryApi.getRegistriesFlow().collectLatest { event ->
          when (event) {
            is DockerRegistryEventDto.RegistryExisting -> {
              handleRegistryAdded(event.registry)
            }

            is DockerRegistryEventDto.RegistryAdded -> {
              handleRegistryAdded(event.registry)
            }

            is DockerRegistryEventDto.RegistryRemoved -> {
              handleRegistryRemoved(event.registry)
            }

            is DockerRegistryEventDto.RegistryRefreshed -> {
              handleRegistryRefreshed(event.oldId, event.registry, event.projectId)
            }
          }
        }
      }
    }

    // Launched separately so the watch request runs alongside event collection instead of waiting
    // for it.
    cs.launch {
      watchRegistries()
    }
  }

  private fun handleRegistryAdded(registryDto: DockerRegistryDto) {
    val presentation = getRegistryPresentation(registryDto)
    // The duplicate check by id stops Existing followed by Added for the same registry from
    // listing it twice. The presentation is built even when it is then discarded.
    if (registriesCache.none { it.rootNodePresentationData.id == registryDto.id }) registriesCache.add(presentation)
    refreshView()
  }

  private fun handleRegistryRemoved(registryDto: DockerRegistryDto) {
    // Removes every entry with this id. The registry's cached subtree is dropped only after the
    // reset has been published.
    registriesCache.removeIf { it.rootNodePresentationData.id == registryDto.id }
    refreshViewThenClearCaches(registryDto.id)
  }

  private fun handleRegistryRefreshed(oldRegistryId: String, registryDto: DockerRegistryDto, projectId: ProjectId) {
    val newPresentation = getRegistryPresentation(registryDto)
    // Replacing in place keeps the registry's position. For example, with ids `[a, b, c]` and
    // `oldId` `b`, the new presentation goes to index 1. An unknown old id appends it instead.
    val index = registriesCache.indexOfFirst { it.rootNodePresentationData.id == oldRegistryId }
    if (index != -1) {
      registriesCache[index] = newPresentation
    } else {
      registriesCache.add(newPresentation)
    }
    // Caches are cleared under the old id, so the subtree loaded for the previous registry is not
    // reused.
    refreshViewThenClearCaches(oldRegistryId)
    // The project comes from the event, so the refreshed node is selected in the view of the
    // project that triggered the refresh.
    selectNode(newPresentation.asService(), projectId)
  }

  /**
   * Local state and the view are updated at once, before the backend is asked to delete. This
   * method does not wait for the deletion.
   */
  fun removeRegistry(registryId: String) {
    registriesCache.removeIf { it.rootNodePresentationData.id == registryId }
    clearCaches(registryId)
    refreshView()
    cs.launch {
      deleteRegistry(registryId)
    }
  }

  private fun refreshViewThenClearCaches(registryId: String) {
    refreshView()
    clearCaches(registryId)
  }

  /**
   * Only entries reachable through a cached parent list are removed. For registry `r` with cached
   * namespace nodes `n1` and `n2`, it removes the repository lists under `n1.nodeId` and
   * `n2.nodeId`, then each of those repositories' tag lists. A `Failed` or empty list removes
   * nothing below it.
   */
  private fun clearCaches(registryId: String) {
    namespacesCache.remove(registryId)?.let { nss ->
      for (ns in nss) {
        repositoriesCache.remove(ns.nodeId)?.let { repos ->
          for (repo in repos) {
            tagsCache.remove(repo.nodeId)
          }
        }
      }
    }
  }

  override fun getDockerRegistryPresentations(): List<DockerRegistryRootNodePresentation> {
    // Returns a snapshot, so later cache changes do not alter a list the caller already holds.
    return registriesCache.toList()
  }

  /**
   * A cached `Failed` list is returned like any other. Only an absent key triggers a load, and
   * each miss launches its own load.
   */
  fun getNamespacePresentations(project: Project, rootNodePresentationData: RootNodePresentationData): List<DockerRegistryNodePresentationBase> {
    val registryId = rootNodePresentationData.id
    val namespaces = namespacesCache[registryId]
    if (namespaces != null) {
      return namespaces
    }
    fetchNamespacePresentationsAsync(project, rootNodePresentationData)
    return listOf(Loading())
  }

  fun getRepositoryPresentations(project: Project, namespacePresentationData: DockerRegistryNamespaceNodePresentationData): List<DockerRegistryNodePresentationBase> {
    val namespaceId = namespacePresentationData.namespaceId
    val repositories = repositoriesCache[namespaceId]
    if (repositories != null) {
      return repositories
    }
    fetchRepositoryPresentationsAsync(project, namespacePresentationData)
    return listOf(Loading())
  }

  fun getTagPresentations(project: Project, repoPresentationData: DockerRegistryRepositoryNodePresentationData): List<DockerRegistryNodePresentationBase> {
    val repoId = repoPresentationData.repositoryId
    val tags = tagsCache[repoId]
    if (tags != null) {
      return tags
    }
    fetchTagPresentationsAsync(project, repoPresentationData)
    return listOf(Loading())
  }

  private fun fetchNamespacePresentationsAsync(project: Project, rootNodePresentationData: RootNodePresentationData) {
    cs.launch {
      val registryId = rootNodePresentationData.id
      try {
        try {
          // The load is cancellable from the progress UI.
          namespacesCache[registryId] = withBackgroundProgress(project, DockerBundle.message("progress.title.loading.namespaces.for", rootNodePresentationData.label), true) {
              loadNamespaces(registryId)
            }
        }
        catch (ex: Exception) {
          // A failure is cached as a single Failed node and is not retried until clearCaches drops
          // this registry. A cancellation is passed on and caches nothing.
          if (ex is CancellationException) throw ex
          namespacesCache[registryId] = listOf(Failed(ex))
        }
      }
      finally {
        // Runs on success, failure and cancellation, so the view always re-queries. After a
        // cancellation the key is still absent, so the next getter call starts a new load.
        refreshView()
      }
    }
  }

  private fun fetchRepositoryPresentationsAsync(project: Project, namespacePresentationData: DockerRegistryNamespaceNodePresentationData) {
    // Read before launching, so the cache key is fixed when the load is requested.
    val namespaceId = namespacePresentationData.namespaceId
    cs.launch {
      try {
        try {
          val registryId = namespacePresentationData.registryId
          // Same flow as the namespace load: a cancellation is rethrown and leaves the key absent,
          // and any other exception is cached as one `Failed` node.
          repositoriesCache[namespaceId] = withBackgroundProgress(project, DockerBundle.message("progress.title.loading.repositories.for", namespacePresentationData.namespaceName), true) {
            loadRepositories(registryId, namespaceId)
          }
        }
        catch (ex: Exception) {
          if (ex is CancellationException) throw ex
          repositoriesCache[namespaceId] = listOf(Failed(ex))
        }
      }
      finally {
        refreshView()
      }
    }
  }

  private fun fetchTagPresentationsAsync(project: Project, repoPresentationData: DockerRegistryRepositoryNodePresentationData) {
    val repoId = repoPresentationData.repositoryId
    cs.launch {
      try {
        try {
          val registryId = repoPresentationData.registryId
          // Same flow again. Note that `loadTags` receives the whole repository data and derives
          // the repository id from it.
          tagsCache[repoId] = withBackgroundProgress(project, DockerBundle.message("progress.title.loading.tags.for", repoPresentationData.repositoryName), true) {
            loadTags(registryId, repoPresentationData)
          }
        }
        catch (ex: Exception) {
          if (ex is CancellationException) throw ex
          tagsCache[repoId] = listOf(Failed(ex))
        }
      }
      finally {
        refreshView()
      }
    }
  }

  /**
   * The frontend's standing request that the backend watch its registries for it.
   */
  private suspend fun watchRegistries() {
    durable {
      DockerRegistryApi.getInstance().watchRegistries()
    }
  }

  private suspend fun deleteRegistry(registryId: String) {
    DockerRegistryApi.getInstance().deleteRegistry(registryId)
  }

  private suspend fun loadNamespaces(registryId: String): List<DockerRegistryNodePresentationBase> {
    return DockerRegistryApi.getInstance().getNamespaces(registryId).map {
      // A namespace's id is its name prefixed by the registry id. For example, registry `r1` and
      // namespace `library` give `r1/library`. This id is the key used by `repositoriesCache`.
      DockerRegistryNamespaceNodePresentationData(registryId, "$registryId/$it", it)
    }
  }

  private suspend fun loadRepositories(registryId: String, namespaceId: String): List<DockerRegistryNodePresentationBase> {
    return DockerRegistryApi.getInstance().getRepositories(registryId, namespaceId).map {
      // Repository ids extend the namespace id. For example, `r1/library` and `nginx` give
      // `r1/library/nginx`, the key later used by `tagsCache`.
      DockerRegistryRepositoryNodePresentationData(registryId, "$namespaceId/$it", it)
    }
  }

  private suspend fun loadTags(registryId: String, repoPresentationData: DockerRegistryRepositoryNodePresentationData): List<DockerRegistryNodePresentationBase> {
    val repoId = repoPresentationData.repositoryId
    return DockerRegistryApi.getInstance().getTags(registryId, repoId).map {
      // Tag ids join the repository id and tag with a colon. For example, `r1/library/nginx` and
      // `latest` give `r1/library/nginx:latest`.
      DockerRegistryTagNodePresentation("$repoId:$it", it)
    }
  }

  private fun refreshView() {
    // Uses a synchronous publisher, so listeners handle the reset on the calling thread, which may
    // be a background coroutine. Resetting the registry contributor makes the Services view
    // rebuild the tree from the getters above.
    ApplicationManager.getApplication().messageBus.syncPublisher(ServiceEventListener.TOPIC).handle(ServiceEventListener.ServiceEvent.createResetEvent(DockerRegistryServiceViewContributor::class.java))
  }

  private fun selectNode(service: DockerRegistryRootNodePresentation, projectId: ProjectId) {
    // Nothing is selected if the project is no longer open on this side.
    val project = findProjectOrNull(projectId) ?: return
    ServiceViewManager.getInstance(project).select(service, DockerRegistryServiceViewContributor::class.java, true, true)
  }
}
