// The start, doing the IDE's part: it opens project `demo`, registers FolderDockerRegistryBackend, the
// stand-in for the IDE backend, and acts as demo's Services view, printing the tree on every reset.
package example

import com.intellij.docker.registry.node.presentation.DockerRegistryNodePresentationBase
import com.intellij.docker.splitApi.registry.*
import com.intellij.docker.splitApi.registry.DockerRegistryEventDto.*
import com.intellij.docker.view.registry.DockerRegistryServiceViewContributor
import com.intellij.execution.services.ServiceEventListener
import com.intellij.execution.services.ServiceViewManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.openProjects
import fleet.rpc.client.RpcClient
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

class DemoIde(registries: File) {
  val backend = FolderDockerRegistryBackend()
  val project = Project("demo")
  private val contributor = DockerRegistryServiceViewContributor()
  private val opened = ConcurrentHashMap.newKeySet<String>()

  init {
    registries.listFiles()!!.filter { it.isDirectory }.sorted().forEach { backend.add(it.name, it) }
    RpcClient.register(DockerRegistryApi::class.java, backend)
    openProjects[ProjectId(project.name)] = project
    ApplicationManager.getApplication().messageBus.subscribe(ServiceEventListener.TOPIC, ServiceEventListener { printTree() })
    printTree()
  }

  fun perform(line: String) {
    val words = line.trim().split(Regex("\\s+"))
    when (words[0]) {
      "add" -> backend.add(words[1], File(words[2]))
      "refresh" -> backend.refresh(words[1], words[2], File(words[3]), ProjectId(words[4]))
      "drop" -> backend.drop(words[1])
      "delete" -> FrontendDockerRegistryManager.getInstance().removeRegistry(words[1])
      "open" -> opened.add(words[1]).also { printTree() }
    }
  }

  /** Opened nodes are expanded, the selected node is marked with `*`. */
  fun tree(): String {
    val selected = ServiceViewManager.getInstance(project).selected
    fun lines(nodes: List<DockerRegistryNodePresentationBase>, indent: String): List<String> = nodes.flatMap { node ->
      listOf(indent + (if (node === selected) "* " else "") + node) +
      if (node.nodeId in opened) lines(contributor.getChildren(project, node), "$indent  ") else emptyList()
    }
    return lines(contributor.getServices(project), "").joinToString("\n")
  }

  @Synchronized
  private fun printTree() = println("-- Services: ${project.name} --\n" + tree())
}

fun main(args: Array<String>) {
  val ide = DemoIde(File(args[0]))
  generateSequence(::readLine).forEach(ide::perform)
}

class FolderDockerRegistryBackend : DockerRegistryApi {
  private val registries = LinkedHashMap<String, File>()
  private val subscribers = ArrayList<Channel<DockerRegistryEventDto>>()

  private fun dto(registryId: String) = DockerRegistryDto(registryId, registries.getValue(registryId).name)

  // Changes and subscriptions take the same lock, so no event is lost between the two.
  @Synchronized
  private fun publish(event: DockerRegistryEventDto) = subscribers.forEach { it.trySend(event) }

  @Synchronized
  fun add(registryId: String, folder: File) {
    registries[registryId] = folder
    publish(RegistryAdded(dto(registryId)))
  }

  @Synchronized
  fun refresh(oldId: String, registryId: String, folder: File, projectId: ProjectId) {
    registries.remove(oldId)
    registries[registryId] = folder
    publish(RegistryRefreshed(oldId, dto(registryId), projectId))
  }

  @Synchronized
  fun drop(registryId: String) {
    registries.remove(registryId)?.let { publish(RegistryRemoved(DockerRegistryDto(registryId, it.name))) }
  }

  @Synchronized
  fun has(registryId: String) = registryId in registries

  override suspend fun getRegistriesFlow() = synchronized(this) {
    Channel<DockerRegistryEventDto>(Channel.UNLIMITED).also { events ->
      registries.keys.forEach { events.trySend(RegistryExisting(dto(it))) }
      subscribers += events
    }
  }.receiveAsFlow()

  override suspend fun watchRegistries(): Unit = awaitCancellation()

  override suspend fun getNamespaces(registryId: String) = list(registryId, registryId, false)

  override suspend fun getRepositories(registryId: String, namespaceId: String) = list(registryId, namespaceId, false)

  override suspend fun getTags(registryId: String, repositoryId: String) = list(registryId, repositoryId, true)

  override suspend fun deleteRegistry(registryId: String) {
    synchronized(this) { registries.remove(registryId) }
  }

  // A folder that cannot be read fails the call.
  private fun list(registryId: String, nodeId: String, files: Boolean): List<String> {
    val folder = File(synchronized(this) { registries.getValue(registryId) }, nodeId.removePrefix(registryId))
    return (folder.listFiles() ?: throw IOException("Cannot read $folder")).filter { it.isFile == files }.map { it.name }.sorted()
  }
}
