/*
 * Registers two Maven CLI task types (a plain goal runner and a main-class runner) plus the Maven
 * launcher, and defines toolchains read from settings. Both task types share one launcher-params
 * factory. It combines the project's Maven and user-settings toolchains with the Java home flow,
 * so the params are rebuilt whenever any of them changes. With no Maven toolchain configured, it
 * uses the expected path of a downloadable Maven archive and attaches that archive as a download
 * artifact. Each task type only supplies a function that maps its params to task arguments and
 * optional build arguments.
 */
package fleet.maven

import fleet.api.FileAddress
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.internal.DownloadArtifacts
import fleet.common.run.api.v2.internal.expectedPath
import fleet.common.run.api.v2.internal.withDownloadArtifacts
import fleet.common.topology.Host
import fleet.common.topology.conform
import fleet.frontend.debug.v2.debugBackendTaskModifier
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.RunJsonSchema
import fleet.frontend.run.api.v2.CliTaskLauncherParamsFactory
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.Task
import fleet.frontend.run.api.v2.TaskLauncherParamsFactory
import fleet.frontend.run.api.v2.TaskTypeBuilder
import fleet.frontend.run.api.v2.cliTaskType
import fleet.frontend.settings.settingValue
import fleet.java.common.javaHomeFlow
import fleet.java.protocol.jvmDebuggerId
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.maven.common.MavenLauncherParams
import fleet.maven.common.mavenHomeSettingsKey
import fleet.maven.common.mavenLauncher
import fleet.maven.common.mavenLauncherId
import fleet.maven.common.mavenUserSettingsKey
import fleet.maven.protocol.MAVEN_TOOLCHAIN_KEY
import fleet.maven.protocol.MAVEN_USER_SETTINGS_TOOLCHAIN_KEY
import fleet.maven.protocol.MavenRunTask
import fleet.maven.protocol.MavenTask
import fleet.toolchain.common.api.Toolchain
import fleet.toolchain.common.api.get
import fleet.toolchain.common.api.toolchain
import fleet.util.Either
import kotlinx.coroutines.flow.combine

private const val MAVEN_BIN_PATH = "bin/mvn"
private const val MAVEN_NAME = "apache-maven"
private const val MAVEN_VERSION = "3.8.4"
private const val MAVEN_URI = "https://cache-redirector.jetbrains.com/archive.apache.org/dist/maven/maven-3/$MAVEN_VERSION/binaries/$MAVEN_NAME-$MAVEN_VERSION-bin.zip"
/**
 * The archive is unpacked on download, and pathInArchive names the executable inside it by the
 * same relative path that mavenToolchain appends to the configured Maven home.
 */
internal val mavenDependency = DownloadArtifacts.Entry(
  name = MAVEN_NAME,
  version = MAVEN_VERSION,
  url = MAVEN_URI,
  unpack = true,
  pathInArchive = listOf(MAVEN_BIN_PATH)
)

fun ContributionScope.mavenTasks() {
  mavenRawTask()
  mavenRunTask()
  mavenLauncher()
}

val mavenTaskSchemaBuilder: RunJsonSchema.() -> Unit = {
  property("tasks")
  property("args")
}

val mavenRunTaskSchemaBuilder: RunJsonSchema.() -> Unit = {
  property("mainClass", required = true)
  property("module")
  property("args")
}

/** Maven of the `maven.home` setting, else none, and the tasks fall back to [mavenDependency]. */
fun ContributionScope.mavenToolchain() {
  // Resolves to the mvn executable under the configured home, or to no toolchain when the setting
  // is unset.
  toolchain(MAVEN_TOOLCHAIN_KEY) { root ->
    settingValue(mavenHomeSettingsKey, root)?.let { Toolchain(FileAddress("$it/$MAVEN_BIN_PATH")) }
  }
  // The user settings value is used as a file path unchanged.
  toolchain(MAVEN_USER_SETTINGS_TOOLCHAIN_KEY) { root ->
    settingValue(mavenUserSettingsKey, root)?.let { Toolchain(FileAddress(it)) }
  }
}

fun ContributionScope.mavenRawTask() {
  cliTaskType(MavenTask.TYPE) {
    presenter { builder, _ ->
      builder.setIcon(IconKeys.FileTypes.maven)
    }
    // Each goal in tasks has one pair of surrounding double quotes stripped before args are
    // appended; the null second element means no build arguments reach the launcher.
    MavenTaskLauncherParamsFactory<MavenTask> { task ->
      (task.tasks.dequote() + task.args) to null
    }
  }
}

fun ContributionScope.mavenRunTask() {
  cliTaskType(MavenRunTask.TYPE) {
    presenter { builder, _ ->
      builder.setIcon(IconKeys.FileTypes.maven)
    }
    MavenTaskLauncherParamsFactory<MavenRunTask> { task ->
      val module = task.module
      // For module "core" this yields install -am -pl core; a null or blank module yields just
      // install.
      val buildArgs = buildList {
        add("install")
        if (module != null && module.isNotBlank()) {
          addAll(listOf("-am", "-pl", module))
        }
      }

      val appArgs = buildList {
        add("exec:java")
        add("-Dexec.mainClass=" + task.mainClass)
        if (module != null && module.isNotBlank()) {
          add("-pl")
          add(module)
        }
        // Blank arguments are dropped, and when none remain no exec.args property is added at all.
        val args = task.args.filter { it.isNotBlank() }
        if (args.isNotEmpty()) {
          add("-Dexec.args=${args.toMavenExecArgs()}")
        }
      }
      // The order (application args first, build args second) matches the Pair that the factory
      // destructures.
      appArgs to buildArgs
    }
  }
  // Attaches the JVM debugger to this task type so it can be started under debugging.
  debugBackendTaskModifier(taskType = MavenRunTask.TYPE, debuggerId = jvmDebuggerId)
}

/**
 * @param argsBuilder Pair(args, buildArgs)
 */
private fun <T> TaskTypeBuilder<T>.MavenTaskLauncherParamsFactory(
  argsBuilder: (T) -> Pair<List<String>, List<String>?>
): TaskLauncherParamsFactory<T, MavenLauncherParams> {
  // Both the task root and its filesystem must be present in the run context; they are read per
  // launch below.
  val taskRoot = required(RunContextKeys.taskRoot)
  val taskRootFs = required(RunContextKeys.taskRootFs)
  return CliTaskLauncherParamsFactory(this) { scope, task: Task<T> ->
    val root = scope.getValue(taskRoot)
    val rootFs = scope.getValue(taskRootFs)
    combine(
      query {
        get(MAVEN_TOOLCHAIN_KEY, root) to get(MAVEN_USER_SETTINGS_TOOLCHAIN_KEY, root)
      }.asValuesFlow(),
      javaHomeFlow(root)
    ) { (maven, userSettings), javaHome ->
      val mavenFileAddress: FileAddress? = maven?.fileAddress
      // use the configured Maven toolchain if present, otherwise download the bundled distribution
      val (mavenBin, downloads) = if (mavenFileAddress != null) {
        mavenFileAddress to emptyArray<DownloadArtifacts.Entry>()
      }
      else {
        // The host of the root filesystem decides where the downloaded archive's mvn is expected
        // to appear.
        val host = rootFs.conform(Host)!!
        expectedPath(mavenDependency, host) to arrayOf(mavenDependency)
      }

      val (taskArgs, buildArgs) = argsBuilder(task.params)
      val params = TaskLauncherParams.new(mavenLauncherId, MavenLauncherParams(mavenBin, javaHome, taskArgs, userSettings, buildArgs))
      // Always yields a value; with an empty downloads array no artifact is attached.
      Either.value(withDownloadArtifacts(params, *downloads))
    }
  }
}

/**
 * Only quotes present on both ends are removed, so "clean" becomes clean while "clean stays as is.
 */
private fun List<String>.dequote() = map {
  it.removeSurrounding("\"")
}

/**
 * Arguments without spaces pass raw; a b becomes 'a b', it's x becomes "it's x", and it's "x"
 * becomes "it's \"x\"".
 */
private fun List<String>.toMavenExecArgs(): String = joinToString(" ") { arg ->
  if (arg.contains(" ")) when {
    '\'' !in arg -> {
      "'$arg'"
    }
    '\'' in arg && '"' !in arg -> {
      "\"$arg\""
    }
    else -> {
      "\"${arg.replace("\"", "\\\"")}\""
    }
  } else arg
}
