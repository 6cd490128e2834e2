/*
 * Builds file-reference markup processors for Maven console output. The base class prepends a
 * log-tag prefix group to each pattern and passes it to `RegexpFileRefMarkupProcessor`. The
 * factories capture `ref` and, for javac and kotlinc, `line`.
 */
package fleet.maven

import fleet.frontend.run.api.pty.RegexpFileRefMarkupProcessor
import org.intellij.lang.annotations.Language

/**
 * The prefix requires a bracketed word tag such as `[ERROR]`, optionally followed by ` /`. With
 * `allowNoPrefix` it also accepts start of line.
 */
open class MavenRegexMarkupProcessor(@Language("RegExp") pattern: String, allowNoPrefix: Boolean = false) :
  RegexpFileRefMarkupProcessor(
    "${if (allowNoPrefix) "(^|\\s*\\[\\w+]\\s*( /)?)" else "(\\s*\\[\\w+]\\s*( /)?)"}$pattern",
    9
  )

/** javac: `PATH:[line,column] message`. */
fun mavenJavacMarkupProcessor() =
  MavenRegexMarkupProcessor("(?<ref>${RegexpFileRefMarkupProcessor.FILE_PATH_PATTERN}):\\[(?<line>\\d+),\\d+]")

/** kotlinc: `file://PATH:line:column message`. */
fun mavenKotlincMarkupProcessor() =
  MavenRegexMarkupProcessor("file://(?<ref>${RegexpFileRefMarkupProcessor.FILE_PATH_PATTERN}):(?<line>\\d+):\\d+")

/** The jar that `Building jar:` names. */
fun mavenBuildingJarMarkupProcessor() =
  MavenRegexMarkupProcessor("Building jar:\\s+(?<ref>${RegexpFileRefMarkupProcessor.FILE_PATH_PATTERN})")
