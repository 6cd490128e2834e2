// Stand-in for the host's JVM debugger id.
package fleet.java.protocol

const val jvmDebuggerId = "jvm"
