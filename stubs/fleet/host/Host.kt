// Stand-in for the host editor and its backend: loads MavenPlugin on folders and drives it.
package fleet.host

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.fs.*
import fleet.common.run.api.v2.*
import fleet.common.run.api.v2.internal.*
import fleet.common.topology.Host
import fleet.frontend.actions.*
import fleet.frontend.debug.v2.*
import fleet.frontend.run.api.*
import fleet.frontend.run.api.pty.*
import fleet.frontend.run.api.v2.*
import fleet.frontend.ui.gotoPanel.*
import fleet.java.protocol.*
import fleet.kernel.plugins.*
import fleet.maven.*
import fleet.maven.common.*
import fleet.maven.protocol.*
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*

class MavenBackend(private val root: SharedProjectRootEntity) : MavenApi {
  override val provider = "maven:${root.id}"
  private fun modules() = Regex("<module>(.+?)</module>").findAll(File(root.path, "pom.xml").readText()).map { it.groupValues[1] }.toList()
  override suspend fun performImport(root: SharedProjectRootEntity) = entities(SharedProjectRootStatusEntity.providerAttr, provider).forEach {
    it.status = ProjectRootStatus.Importing
    it.status = ProjectRootStatus.Imported(modules())
  }
  override suspend fun getRunAnythingCommands(projectRootId: String, pattern: String, limit: Int) =
    modules().map { "mvn -pl $it" }.filter { it.startsWith(pattern) }.take(limit)
}

var artifacts = File(System.getProperty("user.home"), ".fleet-artifacts")
fun roots() = db.filterIsInstance<SharedProjectRootEntity>()
inline fun <reified T> contributed() = ContributionScope.current.contributions.filterIsInstance<T>()

fun open(folders: List<File>) {
  db.clear()
  folders.forEachIndexed { index, folder ->
    val maven = File(folder, "pom.xml").exists()
    val root = SharedProjectRootEntity("root$index", folder.absolutePath, if (maven) setOf(MAVEN_CONFIGURATOR_ID) else setOf())
    db += root
    if (maven) MavenBackend(root).let { db += SharedProjectRootStatusEntity(root, ProjectRootStatus.Ready, it.provider); db += ProjectService(MavenApi, root, it) }
  }
  with(MavenPlugin()) { ContributionScope().load(PluginScope()) }
}

suspend fun import(text: String?) {
  val data = mapOf<DataKey<*>, Any?>(FleetDataKeys.window to "window", gotoPanelText to text)
  contributed<Action>().single { it.actionId == MavenActionId.import }.callback(ActionContext(ContributionScope.current, data))
  db.filterIsInstance<SharedProjectRootStatusEntity>().forEach { println("${it.root.path}: ${it.status}") }
}

fun mavenCommands(root: SharedProjectRootEntity) = contributed<RunAnythingProvider<MavenCommand>>().filter { it.applies(root) }
suspend fun complete(pattern: String) = roots().flatMap { root -> mavenCommands(root).flatMap { it.expand(pattern, root, 20).toList().last() } }

suspend fun runAnything(title: String): Int? {
  val root = roots().first { mavenCommands(it).isNotEmpty() }
  val task = mavenCommands(root).first().provide(MavenCommand(title), root).value.added.values.single()
  return run(task.task.value, RunContext().apply(task.produceRunContext), false)
}

suspend fun runJson(name: String, debug: Boolean): Int? {
  val root = roots().first()
  val entry = Json.parseToJsonElement(File(root.path, ".workspace/run.json").readText()).jsonArray.map { it.jsonObject }.first { it["name"]?.jsonPrimitive?.content == name }
  val type = contributed<CliTaskType<Any>>().single { it.builder.type.id == entry["type"]?.jsonPrimitive?.content }.builder.type
  val missing = contributed<RunJsonType>().single { it.id == type.id }.schema.properties.filter { it.value && it.key !in entry }.keys
  if (missing.isNotEmpty()) return null.also { println("$name lacks $missing") }
  val params = Json { ignoreUnknownKeys = true }.decodeFromJsonElement(type.serializer, JsonObject(entry - "type" - "name"))
  return run(Task(type, params), RunContext().apply { put(RunContextKeys.projectRoot, root) }, debug)
}

suspend fun run(task: Task<*>, context: RunContext, debug: Boolean): Int? {
  val root = context.getValue(RunContextKeys.projectRoot).path
  context.put(RunContextKeys.taskRoot, root)
  val host = Host(artifacts)
  context.put(RunContextKeys.taskRootFs, host)
  if (debug && contributed<DebugModifier>().none { it.taskType == task.type && it.debuggerId == jvmDebuggerId }) return null.also { println("No debugger") }
  val params = contributed<CliTaskType<Any>>().single { it.builder.type == task.type }.factory.create(context, task as Task<Any>).first().value
  for (download in params.downloads) expectedPath(download, host).path.let {
    if (!File(it).exists()) return null.also { _ -> println("$it is missing: fetch ${download.url}") }
  }
  val port = if (debug) ServerSocket(0).use { it.localPort }.also { println("Debugger listens on port $it") } else null
  val processors = contributed<RegexpFileRefMarkupProcessor>().sortedBy { it.priority }
  var exit = 0
  for (process in contributed<TaskLauncher<Any>>().single { it.id == params.launcherId }.launch(params.params)) {
    port?.let { process.environment()["MAVEN_OPTS"] = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=localhost:$it" }
    println("$ ${process.command().joinToString(" ")}")
    val started = process.directory(File(root)).redirectErrorStream(true).start()
    started.inputStream.bufferedReader().forEachLine { raw ->
      val line = raw.replace(Regex("\u001B\\[[;\\d]*m"), "")
      println(line)
      processors.flatMap { it.links(line) }.forEach { println("  link: $it") }
    }
    exit = started.waitFor()
    if (exit != 0) break
  }
  return exit.also { println("Exit code $it") }
}

fun main(args: Array<String>) = runBlocking {
  open(args[0].split(",").map(::File))
  val text = args.getOrNull(2)
  when (args[1]) {
    "import" -> import(text)
    "complete" -> complete(text!!).forEach { println(it.title) }
    "mvn" -> runAnything(text!!)
    else -> runJson(text!!, args[1] == "debug")
  }
  Unit
}
