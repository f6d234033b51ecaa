/*
 * Snapshots the ten Policy debug levels when an instance is created, so elevate() can raise all of
 * them to 10 and restore() can later write the snapshot back. The instance must be created before
 * elevate() is called, since one created afterwards would capture and restore the elevated values.
 */
package and.dev.cell;

class DebugSettings {

    private int debugProcessName = Policy.debugProcessName;
    private int debugBlock = Policy.debugBlock;
    private int debugConnections = Policy.debugConnections;
    private int debugScreenStates = Policy.debugScreenStates;
    private int debugBlocking = Policy.debugBlocking;
    private int debugData = Policy.debugData;
    private int debugWalk = Policy.debugWalk;
    private int debugSpeed = Policy.debugSpeed;
    private int debugGPS = Policy.debugGPS;
    private int debugDriveID = Policy.debugDriveID;

    void restore() {

        try {
            Policy.debugProcessName = debugProcessName;
            Policy.debugBlock = debugBlock;
            Policy.debugConnections = debugConnections;
            Policy.debugScreenStates = debugScreenStates;
            Policy.debugBlocking = debugBlocking;
            Policy.debugData = debugData;
            Policy.debugWalk = debugWalk;
            Policy.debugSpeed = debugSpeed;
            Policy.debugGPS = debugGPS;
            Policy.debugDriveID = debugDriveID;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Sets exactly the ten levels captured in the fields, so restore() undoes every change made
     * here.
     */
    void elevate() {

        try {
            Policy.debugBlock = 10;
            Policy.debugBlocking = 10;
            Policy.debugConnections = 10;
            Policy.debugDriveID = 10;
            Policy.debugGPS = 10;
            Policy.debugData = 10;
            Policy.debugProcessName = 10;
            Policy.debugScreenStates = 10;
            Policy.debugSpeed = 10;
            Policy.debugWalk = 10;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

}
