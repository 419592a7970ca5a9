/*
 * Holds the submission context that Gson maps to and from JSON: processor URL, app identity,
 * version and state, branch, user and subscriber flag. Each field has a plain getter and setter,
 * and no other logic is applied.
 */
package com.solrafen.snappii.submit.model;

import com.google.gson.annotations.SerializedName;

public class SubmitInfo {

	@SerializedName("processorUrl")
	private String processorUrl;

	@SerializedName("appVersion")
	private long appVersion;

	/**
	 * The JSON key keeps the "is" prefix, while the accessors isSubscriber and setSubscriber carry
	 * it only in the getter.
	 */
	@SerializedName("isSubscriber")
	private boolean isSubscriber;

	@SerializedName("userId")
	private int userId;

	/**
	 * This field is boxed, unlike userId and branch. When the key is absent from the JSON it stays
	 * null instead of defaulting to zero, so callers must handle null before unboxing.
	 */
	@SerializedName("appDbId")
	private Integer appDbId;

	@SerializedName("appId")
	private String appId;

	/**
	 * A primitive int, so a missing "branch" key reads as 0.
	 */
	@SerializedName("branch")
	private int branch;

	@SerializedName("appState")
	private String appState;

	public long getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(long appVersion) {
		this.appVersion = appVersion;
	}

	public boolean isSubscriber() {
		return isSubscriber;
	}

	public void setSubscriber(boolean subscriber) {
		isSubscriber = subscriber;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getProcessorUrl() {
		return processorUrl;
	}

	public void setProcessorUrl(String processorUrl) {
		this.processorUrl = processorUrl;
	}

	public Integer getAppDbId() {
		return appDbId;
	}

	public void setAppDbId(Integer appDbId) {
		this.appDbId = appDbId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppState() {
		return appState;
	}

	public void setAppState(String appState) {
		this.appState = appState;
	}

	public int getBranch() {
		return branch;
	}

	public void setBranch(int branch) {
		this.branch = branch;
	}
}
