package fleet.maven

import fleet.frontend.run.api.pty.RegexpFileRefMarkupProcessor
import org.intellij.lang.annotations.Language

/**
 * Pattern must follow a bracketed tag like "[INFO]"; allowNoPrefix also accepts line start.
 */
open class MavenRegexMarkupProcessor(@Language("RegExp") pattern: String, allowNoPrefix: Boolean = false) :
  RegexpFileRefMarkupProcessor(
    "${if (allowNoPrefix) "(^|\\s*\\[\\w+]\\s*( /)?)" else "(\\s*\\[\\w+]\\s*( /)?)"}$pattern",
    9
  )

/** javac: `PATH:[line,column] message`. */
fun mavenPtyMarkupProcessor4() =
  MavenRegexMarkupProcessor("(?<ref>${RegexpFileRefMarkupProcessor.FILE_PATH_PATTERN}):\\[(?<line>\\d+),\\d+]")

/** kotlinc: `file://PATH:line:column message`. */
fun mavenPtyMarkupProcessor5() =
  MavenRegexMarkupProcessor("file://(?<ref>${RegexpFileRefMarkupProcessor.FILE_PATH_PATTERN}):(?<line>\\d+):\\d+")

fun mavenPtyMarkupProcessor6() = MavenSurefireReportMarkupProcessor()

fun mavenPtyMarkupProcessor7() = MavenSurefireReferToReportMarkupProcessor()

fun mavenPtyMarkupProcessor8() =
  MavenRegexMarkupProcessor("Building jar:\\s+(?<ref>${RegexpFileRefMarkupProcessor.FILE_PATH_PATTERN})")
