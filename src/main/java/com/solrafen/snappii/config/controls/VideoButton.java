/*
 * Holds a video URL for a button and, on each set, parses a YouTube video id from it with the
 * static parser; the URL field id it carries is also what getFieldId reports.
 */
package com.solrafen.snappii.config.controls;

import android.net.Uri;
import android.util.Log;

import com.solrafen.snappii.config.FieldId;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VideoButton extends SnappiiButton {
	private final static String TAG = VideoButton.class.getName();

	private FieldId urlFieldId = FieldId.EMPTY;
	private String urlFieldValue = null;
	private String videoUrl = ""; // url (raw url for youtube)
	private String videoId = ""; // youtube video id parsed from url

	public VideoButton() {
		super();
	}

	public VideoButton(String controlId) {
		super();
		setControlId(controlId);
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
		// Recomputed on every set, so the id starts as an empty string but becomes null after a
		// blank, unparsable or non-YouTube URL.
		videoId = getVideoIdFromUrl(videoUrl);
	}
	
	public String getYoutubeId() {
		return videoId;
	}

	public void setUrlFieldId(FieldId urlFieldId) {
		this.urlFieldId = urlFieldId;
	}
	
	public FieldId getUrlFieldId() {
		return urlFieldId;
	}
	
	@Override
	public FieldId getFieldId() {
		return getUrlFieldId();
	}

	public static String getVideoIdFromUrl(String url) {
		String vid = null;
		if (!StringUtils.isBlank(url)) {
			Uri uri = Uri.parse(url);
			try {
				// A URL with no host, such as a bare id, makes getHost() return null; the
				// resulting exception lands in the catch and null is returned.
				String host = uri.getHost().toLowerCase();
				if (host.endsWith("youtu.be")) {
					List<String> pathSegments = uri.getPathSegments();
					if (!pathSegments.isEmpty()) {
						vid = pathSegments.get(0);
					}
				}
				// youtube.com links carry the video id in the v query parameter
				if (host.endsWith("youtube.com")) {
					vid = uri.getQueryParameter("v");
				}
			}
			catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		else {
			Log.e(TAG, "Youtube video url is NULL");
		}
		return vid;
	}
}
