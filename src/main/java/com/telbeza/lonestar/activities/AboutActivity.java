/*
 * Builds the about screen from resources: the long app name as title and the version string filled
 * in from AppUtils.getAppVersion, with a close button that ends the activity.
 */
package com.telbeza.lonestar.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.util.AppUtils;

/**
 * About screen: the app's name and version, with a close button.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.longName);
        ((TextView) findViewById(R.id.txt_appVersion)).setText(
                String.format(getString(R.string.version), AppUtils.getAppVersion(this)));
        // Close only finishes this activity, returning to the screen that started it.
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
