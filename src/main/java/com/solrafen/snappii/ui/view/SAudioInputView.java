/*
 * An audio input control that shows a microphone icon while empty and a play icon once it holds a
 * recording. Clicks are forwarded to sButtonClickListener when one is set. The recording comes
 * back through onActivityResult, which moves the returned file into app media storage under this
 * control's id, stores the new value and notifies listeners. Values pass through clone with this
 * view's control id in both setValue and getValue.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.common.io.Files;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;
import com.the_mobile_app_shop.load_one_app.R;

import java.io.File;
import java.io.IOException;

public class SAudioInputView extends ImageIconInputView<SAudioValue> implements SView<SAudioValue>,
		WaitActivityResult {
	private static final String TAG = SAudioInputView.class.getSimpleName();

	/**
	 * Copies the id, frame and required flag from the config onto the new view.
	 */
	public static SAudioInputView createView(Context context, AudioInput audioInputConfig) {
		SAudioInputView view = new SAudioInputView(context);
		view.setControlId(audioInputConfig.getControlId());
		view.setFrame(audioInputConfig.getFrame());
		view.audioInput = audioInputConfig;
		view.setRequired(audioInputConfig.isRequired());
		return view;
	}

	AudioInput audioInput;

	private SAudioValue value;

	public SAudioInputView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setIconResourceId(R.drawable.ic_mic_black_72dp);
	}

	@Override
	public SAudioValue getValue() {
		// Returns null until setValue has run.
		return value != null ? value.clone(getControlId()) : null;
	}

	@Override
	public void setValue(SAudioValue value) {
		// The argument must not be null; the stored copy comes from clone with this view's control
		// id.
		this.value = value.clone(getControlId());
		if (this.value.isEmpty()) {
			setIconResourceId(R.drawable.ic_mic_black_72dp);
		} else {
			setIconResourceId(R.drawable.ic_play_circle_outline_black_72dp);
		}
		super.setValue(this.value);
		refreshIcon();
		// The listener is notified only when wantReceive is true, and getSViewListener must be
		// non-null here.
		if (getSViewListener().wantReceive()) {
			getSViewListener().onValueChanged(this);
		}
	}

	@Override
	public boolean onActivityResult(SBundle resultBundle) {
		// Results for other controls are ignored, and every path returns false.
		if (getControlId().equals(resultBundle.getControlId())) {
			if (resultBundle.getResultCode() == Activity.RESULT_OK) {
				final SAudioValue audioValue = new SAudioValue(getControlId());
				audioValue.setEmpty(true);
				boolean success = true;

				Cursor cursor = null;
				try {
					Uri selectedAudio = resultBundle.getData().getData();
					final String path = selectedAudio.getPath();
					File source = new File(path);
					// The file name is the control id plus ".m4a", so each recording for this
					// control uses the same name.
					File destination = InternalStorageProvider.getInstance().getAppStorage().media().newFile(getControlId() + ".m4a");
					Files.move(source, destination);
					audioValue.setPath(destination.getAbsolutePath());
					audioValue.setEmpty(false);
				} catch (IOException e) {
					success = false;
					Log.e(TAG, "on saving audio", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// On an IOException only a short toast is shown, and the stored value stays as it
				// was.
				if (!success) {
					final Toast toast = Toast.makeText(getContext(), Utils.getLocalString("error", "Error"),
							Toast.LENGTH_SHORT);
					toast.show();
				} else {
					setValue(audioValue);
					// Runs after setValue, so the user-input listener sees the new value.
					notifyUserInputListener();
				}
			}
		}
		return false;
	}

	@Override
	protected void onClickInternal(View v) {
		if (sButtonClickListener != null) {
			sButtonClickListener.onSButtonClick(this);
		}
	}

}
