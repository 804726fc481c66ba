/*
 * End-to-end tests that build registry folders in a temp directory, start DemoIde over them and
 * compare its tree text with expected strings. folderWith creates the files. shows polls until the
 * tree matches or ten seconds pass, and only then asserts, so the tests can wait for updates that
 * arrive asynchronously from the backend.
 */
package example

import com.intellij.docker.splitApi.registry.FrontendDockerRegistryManager
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

// Each class runs in a JVM of its own and starts the IDE as the example does.

fun folderWith(vararg files: String): File {
  val root = Files.createTempDirectory("registries").toFile()
  // Each path becomes an empty file after its parent folders are made, so "hub/library/nginx"
  // makes nginx a file, which the backend would list as a tag.
  files.forEach { File(root, it).apply { parentFile.mkdirs() }.createNewFile() }
  return root
}

fun DemoIde.shows(expected: String) {
  val deadline = System.currentTimeMillis() + 10_000
  // Polls every 20 ms; if the deadline passes without a match, the assertEquals below reports the
  // last tree.
  while (tree() != expected && System.currentTimeMillis() < deadline) Thread.sleep(20)
  assertEquals(expected, tree())
}

class RegistryListTest {
  @Test
  fun `the list follows the backend`() {
    val root = folderWith("hub/library/nginx", "quay/coreos/etcd")
    val ide = DemoIde(root)
    ide.shows("hub [hub]\nquay [quay]")
    ide.perform("add extra $root/quay")
    ide.perform("add quay $root/quay")
    ide.perform("refresh hub hub2 $root/hub demo")
    // Expects the refreshed root to keep its place under its new id, to be selected because the
    // refresh names project demo, and the re-added quay not to appear twice.
    ide.shows("* hub [hub2]\nquay [quay]\nquay [extra]")
    ide.perform("refresh unknown new $root/hub closed")
    ide.perform("drop quay")
    ide.shows("* hub [hub2]\nquay [extra]\nhub [new]")
  }
}

class RegistryBrowsingTest {
  @Test
  fun `opened nodes list their children after a Loading node`() {
    val ide = DemoIde(folderWith("hub/library/nginx/latest", "hub/library/redis/7"))
    ide.shows("hub [hub]")
    val manager = FrontendDockerRegistryManager.getInstance()
    val hub = manager.getDockerRegistryPresentations()[0].rootNodePresentationData
    assertEquals("[Loading...]", manager.getNamespacePresentations(ide.project, hub).toString())
    listOf("hub", "hub/library", "hub/library/nginx").forEach { ide.perform("open $it") }
    ide.shows("hub [hub]\n  library [hub/library]\n    nginx [hub/library/nginx]\n      latest\n    redis [hub/library/redis]")
  }
}

class FailedListingTest {
  @Test
  fun `a failed listing stays until the registry is refreshed`() {
    val root = folderWith()
    val ide = DemoIde(root)
    ide.perform("add gone $root/missing")
    ide.perform("open gone")
    val failed = "missing [gone]\n  Failed: Cannot read $root/missing"
    ide.shows(failed)
    File(root, "missing/library").mkdirs()
    // The tree is still failed although the folder now exists, so a failed listing is expected to
    // be kept rather than retried.
    assertEquals(failed, ide.tree())
    ide.perform("refresh gone gone $root/missing demo")
    ide.shows("* missing [gone]\n  library [gone/library]")
  }
}

class RegistryDeletionTest {
  @Test
  fun `a deleted registry and its cached children go at once, then on the backend`() {
    val root = folderWith("hub/library/nginx")
    val ide = DemoIde(root)
    ide.perform("open hub")
    ide.shows("hub [hub]\n  library [hub/library]")
    ide.perform("delete hub")
    assertEquals("", ide.tree())
    // Waits up to ten seconds for the backend deletion, which is expected to land after the tree
    // has already dropped the registry.
    repeat(500) { if (ide.backend.has("hub")) Thread.sleep(20) }
    assertEquals(false, ide.backend.has("hub"))
    File(root, "hub/library").renameTo(File(root, "hub/team"))
    ide.perform("add hub $root/hub")
    ide.shows("hub [hub]\n  team [hub/team]")
  }
}
