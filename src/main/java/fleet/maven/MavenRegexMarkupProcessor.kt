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
