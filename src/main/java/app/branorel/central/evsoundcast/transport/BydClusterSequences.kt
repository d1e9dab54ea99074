/*
 * Fixed command sequences with the waits between their steps. The bridge sends MATERIALIZE to show
 * the projection and RESTORE to return the cluster to its native layout.
 */
package app.branorel.central.evsoundcast.transport

object BydClusterSequences {
    /**
     * Each delay runs after its own step, so the final zero delay means no wait once the sequence
     * ends.
     */
    val MATERIALIZE = listOf(
        AutoContainerStep(BydClusterCommands.PREPARE_COMPACT_LAYOUT, 3_000),
        AutoContainerStep(BydClusterCommands.PROJECTION_FULLSCREEN, 3_000),
        AutoContainerStep(BydClusterCommands.CREATE_OR_REFRESH_DISPLAY),
    )

    val ACTIVATE = MATERIALIZE

    val RCC_RELOAD = listOf(
        AutoContainerStep(BydClusterCommands.PROFILE_10_25, 15_000),
        AutoContainerStep(BydClusterCommands.PROJECTION_FULLSCREEN, 1_500),
        AutoContainerStep(BydClusterCommands.CREATE_OR_REFRESH_DISPLAY, 1_200),
        AutoContainerStep(BydClusterCommands.PREPARE_COMPACT_LAYOUT, 2_500),
    )

    val RESTORE = listOf(
        AutoContainerStep(BydClusterCommands.RESTORE_NATIVE_LAYOUT, 1_500),
        AutoContainerStep(BydClusterCommands.PROJECTION_OFF, 1_000),
        AutoContainerStep(BydClusterCommands.RESTORE_ORIGINAL),
    )
}
