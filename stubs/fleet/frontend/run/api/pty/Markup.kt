// Stand-in for the host's terminal links.
package fleet.frontend.run.api.pty

import fleet.kernel.plugins.*

open class RegexpFileRefMarkupProcessor(pattern: String, val priority: Int) {
  private val regex = Regex(pattern)
  fun links(line: String) = regex.findAll(line).map { match ->
    match.groups["ref"]!!.value + (runCatching { match.groups["line"] }.getOrNull()?.let { ":${it.value}" } ?: "")
  }.toList()
  companion object { const val FILE_PATH_PATTERN = """(?:[A-Za-z]:)?[/\\][^:*?"<>|\r\n]*""" }
}
fun ContributionScope.ptyMarkupProcessor(factory: () -> RegexpFileRefMarkupProcessor) { contributions += factory() }
