// Stand-in for the host's downloads: it fetches nothing.
package fleet.common.run.api.v2.internal

import fleet.api.*
import fleet.common.run.api.v2.*
import fleet.common.topology.*

object DownloadArtifacts {
  data class Entry(val name: String, val version: String, val url: String, val unpack: Boolean, val pathInArchive: List<String>)
}
fun expectedPath(entry: DownloadArtifacts.Entry, host: Host) =
  FileAddress(host.artifacts.resolve("${entry.name}-${entry.version}/${entry.pathInArchive.joinToString("/")}").path)
fun withDownloadArtifacts(params: TaskLauncherParams, vararg entries: DownloadArtifacts.Entry) = params.copy(downloads = params.downloads + entries)
