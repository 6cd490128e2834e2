// Stand-in for the host's icons.
package fleet.frontend.icons

object IconKeys { object FileTypes { const val maven = "maven" } }
