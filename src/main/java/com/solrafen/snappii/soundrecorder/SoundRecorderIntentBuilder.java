package com.solrafen.snappii.soundrecorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the intent for the device's sound recorder. The recording's uri comes back as the
 * result's data.
 */
public class SoundRecorderIntentBuilder {
    public static final String EXTRA_QUALITY = "android.intent.extra.audioQuality";

    private int maxDuration;
    private int quality;
    private Uri file;

    public SoundRecorderIntentBuilder(Context context) {
        // the context is not needed to build the intent
    }

    public SoundRecorderIntentBuilder setMaxDuration(int seconds) {
        this.maxDuration = seconds;
        return this;
    }

    public SoundRecorderIntentBuilder setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public SoundRecorderIntentBuilder setFile(Uri file) {
        this.file = file;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        if (maxDuration > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration);
        }
        intent.putExtra(EXTRA_QUALITY, quality);
        if (file != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, file);
        }
        return intent;
    }
}
