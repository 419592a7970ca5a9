/*
 * Event types for the EventBus. Each carries its data in public, mutable fields, and the classes
 * with a constructor set every field there. Several classes are empty markers whose type alone is
 * the message. `AppUpdateRequest` has no constructor, so its request field stays null until a
 * sender assigns it. `BaseActionBarPresenter` posts `RefreshApplication` as a sticky event after
 * login or logout.
 */
package com.solrafen.snappii.application;

import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.config.UserLoginInfo;

public class BusMessages {

    public static final class AppLoadedMessage {
        public SnappiiAppModule appModule;

        public AppLoadedMessage(SnappiiAppModule appModule) {
            this.appModule = appModule;
        }
    }

    /**
     * Carries the failed module, the request that started the load and the thrown exception, so a
     * receiver has all three together.
     */
    public static final class AppLoadError {
        public SnappiiAppModule appModule;
        public Exception exception;
        public AppLoadRequest appLoadRequest;

        public AppLoadError(SnappiiAppModule appModule, AppLoadRequest appLoadRequest, Exception exception) {
            this.appModule = appModule;
            this.appLoadRequest = appLoadRequest;
            this.exception = exception;
        }
    }

    /**
     * No constructor, so `request` is null until a sender sets it after creation.
     */
    public static final class AppUpdateRequest {
        public AppLoadRequest request;
    }

    /**
     * Empty marker. Posted sticky by the action bar presenter after a login or a confirmed logout.
     */
    public static final class RefreshApplication {
    }

    public static final class ReloadApplication {
    }

    public static final class ExitFromApplication {
    }

    public static final class LogoutUser {
    }

    public static final class UserInfoChanged {
        public UserLoginInfo loginInfo;

        public UserInfoChanged(UserLoginInfo loginInfo) {
            this.loginInfo = loginInfo;
        }
    }

    /**
     * Non-final, unlike most events here, so it can be subclassed.
     */
    public static class StartPurchaseEvent {
        public String productId;
        public String purchaseItemType;
        public String callerControlId;

        public StartPurchaseEvent(String productId, String purchaseItemType, String callerControlId) {
            this.productId = productId;
            this.purchaseItemType = purchaseItemType;
            this.callerControlId = callerControlId;
        }
    }

    public static class NeedSubscription {

        public String callerControlId;

        public NeedSubscription(String callerControlId) {
            this.callerControlId = callerControlId;
        }
    }

    public static final class UpdateLocation {

        public Location location;
        public Address address;

        public UpdateLocation(Location location, Address address) {
            this.location = location;
            this.address = address;
        }
    }

    /**
     * Identifies the app to refresh by id, branch, config version and name.
     */
    public static class RefreshAppRequestEvent {
        public long appId;
        public int appBranch;
        public ConfigVersion appVersion;
        public String appName;

        public RefreshAppRequestEvent(long appId, int appBranch, ConfigVersion appVersion, String appName) {
            this.appId = appId;
            this.appBranch = appBranch;
            this.appVersion = appVersion;
            this.appName = appName;
        }

    }

    public static class FormStackChanged {
    }

    public static class ChangeTab {

        public String tabId;

        public ChangeTab(String tabId) {
            this.tabId = tabId;
        }
    }
}
