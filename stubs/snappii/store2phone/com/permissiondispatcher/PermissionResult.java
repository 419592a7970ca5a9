// Replacement for the permission-dispatcher library: the outcome for one runtime permission.
package snappii.store2phone.com.permissiondispatcher;

public class PermissionResult {
    private final boolean containsInManifest;
    private final boolean granted;

    public PermissionResult(boolean containsInManifest, boolean granted) {
        this.containsInManifest = containsInManifest;
        this.granted = granted;
    }

    public boolean isContainsInManifest() {
        return containsInManifest;
    }

    public boolean isGranted() {
        return granted;
    }
}
