// Stand-in for the host's Java homes.
package fleet.java.common

import kotlinx.coroutines.flow.*

fun javaHomeFlow(root: String) = flowOf(System.getenv("JAVA_HOME") ?: System.getProperty("java.home"))
