/*
 * Holds the Maven ids and setting keys, and contributes the launcher that turns
 * MavenLauncherParams into processes. Each process is started from mavenBin with an optional -s
 * user settings file and its own argument list, and gets JAVA_HOME in its environment.
 */
package fleet.maven.common

import fleet.api.FileAddress
import fleet.common.run.api.v2.taskLauncher
import fleet.frontend.settings.SettingKey
import fleet.kernel.plugins.ContributionScope
import fleet.toolchain.common.api.Toolchain

const val MAVEN_CONFIGURATOR_ID = "maven"
val mavenHomeSettingsKey = SettingKey("maven.home")
val mavenUserSettingsKey = SettingKey("maven.userSettings")
const val mavenLauncherId = "maven"

class MavenLauncherParams(
  val mavenBin: FileAddress,
  val javaHome: String,
  val args: List<String>,
  val userSettings: Toolchain?,
  val buildArgs: List<String>?,
)

/** Runs Maven with `buildArgs` when there are some, then with `args`. */
fun ContributionScope.mavenLauncher() {
  taskLauncher(mavenLauncherId) { params: MavenLauncherParams ->
    val settings = params.userSettings?.let { listOf("-s", it.fileAddress.path) } ?: listOf()
    // listOfNotNull drops a null buildArgs, which leaves a single process for args. Otherwise
    // there are two processes, and both share the binary, the settings flag and JAVA_HOME.
    listOfNotNull(params.buildArgs, params.args).map { args ->
      ProcessBuilder(listOf(params.mavenBin.path) + settings + args).apply { environment()["JAVA_HOME"] = params.javaHome }
    }
  }
}
