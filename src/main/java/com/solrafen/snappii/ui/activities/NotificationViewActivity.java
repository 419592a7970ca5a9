/*
 * Builds a scrollable screen in code from three string extras of the launching intent: an optional
 * image, the text and an optional link. The views are stacked top to bottom in a vertical
 * LinearLayout inside a ScrollView, so long text scrolls, and no layout resource is used.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows a push message the user tapped in the notification bar: its text, its image and its
 * link, which opens in the browser.
 */
public class NotificationViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // 16 density-independent pixels converted to pixels. For example, 16 * 2.0 = 32 on a
        // density-2.0 screen, and the cast truncates any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        String image = intent.getStringExtra("image");
        // The image view is added only when the image extra is non-blank and the shared
        // ImageLoader has been initialised; otherwise the screen shows text only.
        if (StringUtils.isNotBlank(image) && ImageLoader.getInstance().isInited()) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            layout.addView(imageView);
            ImageLoader.getInstance().displayImage(image, imageView);
        }

        TextView text = new TextView(this);
        text.setText(intent.getStringExtra("text"));
        layout.addView(text);

        // Final so that the click listener below can capture it.
        final String url = intent.getStringExtra("url");
        if (StringUtils.isNotBlank(url)) {
            TextView link = new TextView(this);
            link.setText(url);
            link.setPadding(0, padding, 0, 0);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // The browser intent is started only when some activity can handle it, so a
                    // tap on a URL with no handler does nothing instead of throwing
                    // ActivityNotFoundException.
                    if (browser.resolveActivity(getPackageManager()) != null) {
                        startActivity(browser);
                    }
                }
            });
            layout.addView(link);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }
}
