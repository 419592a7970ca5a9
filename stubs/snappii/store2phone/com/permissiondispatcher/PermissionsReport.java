// Replacement for the permission-dispatcher library: the outcome for a group of runtime permissions.
package snappii.store2phone.com.permissiondispatcher;

import java.util.List;

public class PermissionsReport {
    private final List<PermissionResult> results;

    public PermissionsReport(List<PermissionResult> results) {
        this.results = results;
    }

    public boolean isAllPermissionsContainsInManifest() {
        for (PermissionResult result : results) {
            if (!result.isContainsInManifest()) {
                return false;
            }
        }
        return true;
    }

    public boolean isAllPermissionsGranted() {
        for (PermissionResult result : results) {
            if (!result.isGranted()) {
                return false;
            }
        }
        return true;
    }
}
