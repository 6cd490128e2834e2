/*
 * Links the Surefire report directory path, with or without a leading log tag.
 */
package fleet.maven

import fleet.frontend.run.api.pty.RegexpFileRefMarkupProcessor

class MavenSurefireReportMarkupProcessor: MavenRegexMarkupProcessor(
  "Surefire report directory:\\s+(?<ref>${RegexpFileRefMarkupProcessor.FILE_PATH_PATTERN})",
  allowNoPrefix = true
)
