/*
 * Drives the Maven plug-in through the host helpers on temporary folders and checks import, the
 * import panel, completion, Run Anything, run.json tasks with and without debugging, and links in
 * Maven output. Each test calls open first, which clears the shared entity database, so roots from
 * an earlier test do not leak in. A fake mvn script writes each call to a log, and the assertions
 * read that log to see which command lines ran.
 */
package fleet.maven

import com.jetbrains.rhizomedb.db
import fleet.api.ProjectRootStatus.Ignored
import fleet.api.ProjectRootStatus.Imported
import fleet.api.ProjectRootStatus.Importing
import fleet.api.ProjectRootStatus.Ready
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.frontend.run.api.pty.RegexpFileRefMarkupProcessor
import fleet.host.artifacts
import fleet.host.complete
import fleet.host.contributed
import fleet.host.import
import fleet.host.open
import fleet.host.runAnything
import fleet.host.runJson
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class MavenPluginTest {
  /**
   * Makes a fresh temp directory and writes each path and text pair into it. Parent folders are
   * created first, so nested paths such as .workspace/run.json work.
   */
  private fun folder(vararg files: Pair<String, String>) = createTempDirectory().toFile().apply {
    files.forEach { (path, text) -> resolve(path).apply { parentFile.mkdirs() }.writeText(text) }
  }
  /**
   * The pom has one module, core, so a finished import reports Imported(listOf("core")).
   */
  private val pom = "pom.xml" to "<project><module>core</module></project>"
  /**
   * Gives one status entity for each opened folder that has a pom, in the order the folders were
   * opened.
   */
  private fun statuses() = db.filterIsInstance<SharedProjectRootStatusEntity>()

  /** Its bin/mvn logs MAVEN_OPTS and its arguments, and fails on "broken". */
  private fun mavenLog(home: File) = home.resolve("bin/mvn").apply {
    parentFile.mkdirs()
    // $0.log is bin/mvn.log, which is the same file resolveSibling returns. MAVEN_OPTS is echoed
    // with no space before the arguments, so a normal run's line starts with its first argument.
    writeText("#!/bin/sh\necho \"\$MAVEN_OPTS\$*\" >> \$0.log\ncase \"\$*\" in *broken*) exit 1;; esac")
    setExecutable(true)
  }.resolveSibling("mvn.log")
  /**
   * This one fake Maven home is the maven.home that mavenRoot writes, so its log collects the
   * run.json test's commands.
   */
  private val log = mavenLog(folder())
  /**
   * log.parentFile.parent is the Maven home, two levels above bin/mvn.log. s.xml becomes the -s
   * s.xml seen in the expected command lines.
   */
  private fun mavenRoot(runJson: String) = folder(pom, ".workspace/run.json" to runJson,
    ".workspace/settings.json" to """{"maven.home": "${log.parentFile.parent}", "maven.userSettings": "s.xml"}""")

  @Test
  fun `import goes straight to a single ready root, else to the panel`() = runBlocking {
    // Only the first folder has a pom, so exactly one status entity exists.
    open(listOf(folder(pom), folder()))
    val root = statuses().single()
    // While the root is Importing, import(null) must leave it unchanged.
    root.status = Importing
    import(null)
    assertEquals(Importing, root.status)
    // Once the root is Ready, import with no panel text imports it directly.
    root.status = Ready
    import(null)
    assertEquals(Imported(listOf("core")), root.status)
  }

  @Test
  fun `the panel lists the roots that are not ignored and imports the chosen one`() = runBlocking {
    val folders = List(3) { folder(pom) }
    open(folders)
    // The third root is Ignored, so the panel lists only the first two paths.
    statuses()[2].status = Ignored
    assertEquals(folders.take(2).map { it.path }, ImportMavenProjectDialogGotoProvider.items().map { it.title })
    import(folders[1].name)
    assertEquals(listOf(Ready, Imported(listOf("core")), Ignored), statuses().map { it.status })
  }

  @Test
  fun `completion gives the phases unless the backend answers`() = runBlocking {
    open(listOf(folder(pom), folder()))
    // For mvn cl, the backend's only line, mvn -pl core, does not start with the pattern, so the
    // built-in phases come back. The backend's answer is used only for mvn -pl c.
    assertEquals(listOf("mvn clean", "mvn process-classes", "mvn process-test-classes", "mvn clean generate-resources", "mvn -pl core"),
      (complete("mvn cl") + complete("mvn clean te").take(1) + complete("mvn -pl c")).map { it.title })
  }

  @Test
  fun `a chosen command runs as a maven task with its words, by the downloaded maven without maven home`() = runBlocking {
    // artifacts points at an empty folder, so the downloaded Maven is missing at first.
    artifacts = folder()
    open(listOf(folder(pom)))
    // With no Maven home and nothing downloaded, the run gives null and starts no process.
    assertEquals(null, runAnything("mvn -q \"clean\"  package"))
    // A fake mvn under apache-maven-3.8.4 makes the download present.
    val downloaded = mavenLog(artifacts.resolve("apache-maven-3.8.4"))
    assertEquals(0, runAnything("mvn -q \"clean\"  package"))
    // The expected line shows that the leading mvn, the quotes and the empty word from the double
    // space are all absent from the arguments.
    assertEquals(listOf("-q clean package"), downloaded.readLines())
  }

  @Test
  fun `run json entries run their maven commands, and debug only maven-run`() = runBlocking {
    open(listOf(mavenRoot("""[{"type": "maven", "name": "build", "tasks": ["\"clean\""], "args": ["package"]},
      {"type": "maven-run", "name": "app", "mainClass": "A", "module": "core", "args": ["a b", "it's x", "say \"it's\"", " "]},
      {"type": "maven-run", "name": "broken", "mainClass": "A", "module": "broken"}, {"type": "maven-run", "name": "no main"}]""")))
    // build and app exit 0, and broken exits 1 through the script. no main lacks mainClass and
    // gives null without a process. Debugging build gives null because only maven-run is
    // debuggable.
    assertEquals(listOf(0, 0, 1, null, null), listOf("build", "app", "broken", "no main").map { runJson(it, false) } + runJson("build", true))
    // Each maven-run entry first runs install -am -pl with its module, then exec:java. broken
    // stops after its failing install. In exec.args, a b is single-quoted, entries holding an
    // apostrophe are double-quoted with inner quotes escaped, and the blank argument is left out.
    assertEquals(listOf("-s s.xml clean package", "-s s.xml install -am -pl core",
      "-s s.xml exec:java -Dexec.mainClass=A -pl core -Dexec.args='a b' \"it's x\" \"say \\\"it's\\\"\"",
      "-s s.xml install -am -pl broken"), log.readLines())
    assertEquals(1, runJson("broken", true))
    // In debug, MAVEN_OPTS carries a jdwp agent, which the script writes in front of the
    // arguments.
    assert(log.readLines().last().startsWith("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n"))
  }

  @Test
  fun `maven output lines link their paths`() {
    // No roots are needed; opening only loads the plug-in, whose output processors are then read.
    open(listOf())
    assertEquals(listOf("/p/A.java:3", "C:/p/A.java:3", "/p/A.kt:7", "/p/a.jar", "/p/r", "/p/r"), listOf(
      "[ERROR] /p/A.java:[3,5] ';' expected", "[ERROR] /C:/p/A.java:[3,5] ';' expected", "[ERROR] file:///p/A.kt:7:1 x",
      "[INFO] Building jar: /p/a.jar", "Surefire report directory: /p/r", "[ERROR] Please refer to /p/r for the individual test results.",
      "Building jar: /p/a.jar").flatMap { line -> contributed<RegexpFileRefMarkupProcessor>().flatMap { it.links(line) } })
  }
}
