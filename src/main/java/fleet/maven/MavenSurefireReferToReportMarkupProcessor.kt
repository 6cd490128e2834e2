/*
 * Links the path in Surefire's "Please refer to … for the individual test results." line.
 */
package fleet.maven

import fleet.frontend.run.api.pty.RegexpFileRefMarkupProcessor

class MavenSurefireReferToReportMarkupProcessor: MavenRegexMarkupProcessor(
  "Please refer to\\s+(?<ref>${RegexpFileRefMarkupProcessor.FILE_PATH_PATTERN})\\s+for the individual test results\\.",
  allowNoPrefix = true
)
