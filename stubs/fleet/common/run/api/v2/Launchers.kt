// Stand-in for the host's task launchers: their processes run in order until one fails.
package fleet.common.run.api.v2

import fleet.common.run.api.v2.internal.*
import fleet.kernel.plugins.*

data class TaskLauncherParams(val launcherId: String, val params: Any, val downloads: List<DownloadArtifacts.Entry> = listOf()) {
  companion object { fun new(launcherId: String, params: Any) = TaskLauncherParams(launcherId, params) }
}
class TaskLauncher<T>(val id: String, val launch: (T) -> List<ProcessBuilder>)
fun <T> ContributionScope.taskLauncher(id: String, launch: (T) -> List<ProcessBuilder>) { contributions += TaskLauncher(id, launch) }
