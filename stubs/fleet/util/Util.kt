// Stand-in for the host's utilities.
package fleet.util

class Either<out T>(val value: T) { companion object { fun <T> value(value: T) = Either(value) } }

fun parseParameters(line: String): List<String> {
  val parameters = mutableListOf(StringBuilder())
  var quoted = false
  for (c in line) when {
    c == '"' -> quoted = !quoted
    c.isWhitespace() && !quoted -> parameters += StringBuilder()
    else -> parameters.last().append(c)
  }
  return parameters.map { it.toString() }
}
