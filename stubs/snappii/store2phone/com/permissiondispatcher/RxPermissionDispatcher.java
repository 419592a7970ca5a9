// Replacement for the permission-dispatcher library: asks Android for runtime permissions and reports the answers as Observables.
package snappii.store2phone.com.permissiondispatcher;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class RxPermissionDispatcher {
    private final RxPermissionDispatcherActivity activity;

    public RxPermissionDispatcher(RxPermissionDispatcherActivity activity) {
        this.activity = activity;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    public Observable<Boolean> request(String... permissions) {
        return requestReport(permissions).map(new Func1<PermissionsReport, Boolean>() {
            @Override
            public Boolean call(PermissionsReport report) {
                return report.isAllPermissionsContainsInManifest() && report.isAllPermissionsGranted();
            }
        });
    }

    public Observable<PermissionsReport> requestReport(String... permissions) {
        return requestResults(permissions).map(new Func1<List<PermissionResult>, PermissionsReport>() {
            @Override
            public PermissionsReport call(List<PermissionResult> results) {
                return new PermissionsReport(results);
            }
        });
    }

    public Observable<PermissionResult> requestPermissionResultEach(String... permissions) {
        return requestResults(permissions).flatMap(new Func1<List<PermissionResult>, Observable<PermissionResult>>() {
            @Override
            public Observable<PermissionResult> call(List<PermissionResult> results) {
                return Observable.from(results);
            }
        });
    }

    /**
     * Permissions missing from the manifest are not asked for; granted ones are not asked again;
     * the rest go to the system dialog and the answer comes through the activity.
     */
    private Observable<List<PermissionResult>> requestResults(final String... permissions) {
        return Observable.create(new Observable.OnSubscribe<List<PermissionResult>>() {
            @Override
            public void call(final Subscriber<? super List<PermissionResult>> subscriber) {
                final List<String> declared = declaredPermissions();
                final List<String> toAsk = new ArrayList<>();
                for (String permission : permissions) {
                    if (declared.contains(permission) && !isGranted(permission)) {
                        toAsk.add(permission);
                    }
                }
                if (toAsk.isEmpty() || Build.VERSION.SDK_INT < 23) {
                    emit(subscriber, declared, null, null);
                    return;
                }
                int requestCode = activity.registerCallback(new RxPermissionDispatcherActivity.PermissionsCallback() {
                    @Override
                    public void onResult(String[] asked, int[] grantResults) {
                        emit(subscriber, declared, asked, grantResults);
                    }
                });
                activity.requestPermissions(toAsk.toArray(new String[0]), requestCode);
            }

            private void emit(Subscriber<? super List<PermissionResult>> subscriber, List<String> declared,
                              String[] asked, int[] grantResults) {
                List<PermissionResult> results = new ArrayList<>();
                for (String permission : permissions) {
                    boolean granted = isGranted(permission);
                    int index = asked == null ? -1 : Arrays.asList(asked).indexOf(permission);
                    if (index >= 0 && index < grantResults.length) {
                        granted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                    }
                    boolean inManifest = declared.contains(permission);
                    results.add(new PermissionResult(inManifest, inManifest && granted));
                }
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(results);
                    subscriber.onCompleted();
                }
            }
        });
    }

    private boolean isGranted(String permission) {
        return activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> declaredPermissions() {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                return Arrays.asList(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the own package is always found
        }
        return new ArrayList<>();
    }
}
