// Replacement for the permission-dispatcher library: explains a refused permission and offers the app's system settings.
package snappii.store2phone.com.permissiondispatcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionDialog {
    private final Builder builder;

    private PermissionDialog(Builder builder) {
        this.builder = builder;
    }

    public void showExplanation() {
        final Context context = builder.context;
        new AlertDialog.Builder(context)
                .setMessage(builder.message)
                .setPositiveButton(builder.openSettingsButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(builder.negativeButtonText, null)
                .show();
    }

    public static class Builder {
        private final Context context;
        private String message;
        private String openSettingsButton;
        private String negativeButtonText;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder withContext(Context context) {
            return new Builder(context);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setOpenSettingsButton(String text) {
            this.openSettingsButton = text;
            return this;
        }

        public Builder setNegativeButtonText(String text) {
            this.negativeButtonText = text;
            return this;
        }

        public PermissionDialog build() {
            return new PermissionDialog(this);
        }
    }
}
