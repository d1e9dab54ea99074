/*
 * Stand-in (test and start class path only, never packaged) for the car's instrument-cluster
 * display. On the car it is a wide secondary display made by the system's AutoContainer; here it
 * is added to Robolectric's display manager with the car's size (1920x720) and a name the
 * cluster detector recognises.
 */
package standin.cluster;

import org.robolectric.shadows.ShadowDisplayManager;

public final class ClusterDisplay {
    public static final String NAME = "fission_cluster";

    private ClusterDisplay() {}

    /** Adds the cluster display and returns its id. */
    public static int add() {
        return ShadowDisplayManager.addDisplay("w1920dp-h720dp-mdpi", NAME);
    }
}
