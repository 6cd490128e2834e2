/*
 * Offers Maven command suggestions in run-anything for project roots that use the Maven
 * configurator, and turns a chosen suggestion into a runnable Maven task. Inside one channel flow,
 * a local fallback completes the last typed word against a fixed list of lifecycle phases.
 * Meanwhile the first MavenApi service for the root is asked for its own suggestions. A non-empty
 * answer from that service is sent and cancels the fallback if it has not yet finished.
 */
package fleet.maven

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.projectServices
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.v2.ProvidedTask
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TasksSubscription
import fleet.frontend.run.api.v2.projectRunAnythingProvider
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.queryNotNull
import fleet.maven.common.MAVEN_CONFIGURATOR_ID
import fleet.maven.protocol.MavenApi
import fleet.maven.protocol.MavenTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.rpc.client.durable
import fleet.util.Either
import fleet.util.async.resourceOf
import fleet.util.parseParameters
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * Holds one suggestion's full command text, which provides parses back into arguments.
 */
@Serializable
data class MavenCommand(val title: String)

private const val MVN_EXECUTABLE = "mvn"

// for the failure case when backend is not available: use the real maven phases
private val BASIC_PHASES = listOf(
  "clean", "validate", "compile", "test", "package", "verify", "install", "deploy", "site",
)

/**
 * Order is irrelevant because the fallback sorts its matches before sending them.
 */
private val PHASES = BASIC_PHASES + listOf(
  "generate-sources", "process-sources", "generate-resources", "process-resources",
  "process-classes",
  "generate-test-sources", "process-test-sources", "generate-test-resources", "process-test-resources",
  "test-compile", "process-test-classes", "prepare-package", "pre-integration-test", "integration-test", "post-integration-test",
)

/**
 * Matches by substring, not prefix, so "test" also matches "test-compile" and "integration-test".
 */
private fun completePhases(argument: String): List<String> =
  if (argument.isEmpty()) PHASES else PHASES.filter { argument in it }

fun ContributionScope.mavenRunAnything() {
  projectRunAnythingProvider(
    id = "mvn",
    commandSerializer = MavenCommand.serializer()
  ) {
    setIcon(IconKeys.FileTypes.maven)
    setTitle("Maven Commands…")

    appliesTo { projectRoot: SharedProjectRootEntity ->
      MAVEN_CONFIGURATOR_ID in projectRoot.configurators
    }
    expands { pattern: String, projectRoot: SharedProjectRootEntity, limit: Int ->
      val commandAfterMvn = pattern.removePrefix(MVN_EXECUTABLE).trimStart()
      channelFlow {
        // this is a fallback value in case the backend runAnything contributor is not responding quickly enough
        val fallbackResult = launch {
          // Without a backend service the fallback sends at once instead of waiting.
          if (projectServices(MavenApi, projectRoot).isNotEmpty()) delay(1.seconds) // give backend a chance to respond
          val startLastWord = commandAfterMvn.indexOfLast { it == ' ' }
          val argument: String
          val prefix: String
          // With "clean p", startLastWord is 5, argument is "p" and prefix is "mvn clean ", giving
          // sorted entries such as "mvn clean compile" and "mvn clean package".
          if (startLastWord == -1) {
            argument = commandAfterMvn // e.g. “mvn cl”
            prefix = "$MVN_EXECUTABLE "
          }
          else {
            argument = commandAfterMvn.substring(startLastWord + 1).trim()  // e.g. “mvn clean p<caret>”
            prefix = "$MVN_EXECUTABLE ${commandAfterMvn.substring(0, startLastWord).trim()} "
          }

          val commands = completePhases(argument)
          // only the first `limit` matching phases in alphabetical order are suggested
          send(commands.sorted().take(limit).map { "$prefix$it" })
        }
        // collectLatest restarts the request whenever the queried service changes, dropping any
        // request still in flight.
        collectLatest(queryNotNull {
          projectServices(MavenApi, projectRoot).firstOrNull()
        }) { service ->
          durable {
            val commands = durable {
              service.api.getRunAnythingCommands(projectRoot.id, pattern, limit)
            }
            // An empty backend answer leaves the fallback to deliver the suggestions.
            if (commands.isNotEmpty()) {
              fallbackResult.cancel()
              send(commands)
            }
          }
        }
      }.map { it.map(::MavenCommand) }
    }

    provides { entry: MavenCommand, projectRoot: SharedProjectRootEntity ->
      val commandAfterMvn = entry.title.removePrefix(MVN_EXECUTABLE).trimStart()
      // "mvn clean install" yields the arguments clean and install; empty tokens are dropped.
      val arguments = parseParameters(commandAfterMvn).filter { it.isNotEmpty() }
      // The descriptor includes the root id, so the same command in different roots gets distinct
      // descriptors.
      val taskDescriptor = TaskDescriptor("maven-run-anything-${projectRoot.id}-${entry.title}")
      val providedTask = ProvidedTask(
        task = Either.value(Task.new(MavenTask.TYPE, MavenTask(args = arguments))),
        connections = mapOf(),
        taskTitle = Either.value(entry.title),
        folderPath = Either.value(listOf()),
        produceRunContext = { put(RunContextKeys.projectRoot, projectRoot) },
      )
      // removed is an empty flow, so this subscription only ever adds the one task.
      resourceOf(TasksSubscription(
        added = mapOf(taskDescriptor to providedTask),
        removed = emptyFlow(),
      ))
    }
  }
}
