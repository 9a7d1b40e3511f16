/*
 * Shows an image loaded from the file path in the "splash_image" extra. After "splash_duration"
 * milliseconds (1500 by default) it brings HomeActivity to the front and finishes. onStart builds
 * and posts the finishing runnable and onStop removes it, so each return to the foreground
 * restarts the full delay. Back goes to HomeActivity at once.
 */
package com.telbeza.lonestar.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.telbeza.Lonestar.fmcc.R;

import java.io.File;

public class VoucherSplashActivity extends BaseActivity {

    private String splashImagePath;
    private long splashDuration;
    private Handler handler;
    private Runnable hideRunnable;

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(VoucherSplashActivity.this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // REORDER_TO_FRONT brings an existing HomeActivity in the task forward instead of creating
        // another one.
        startActivityIfNeeded(intent,0);
        // super finishes this activity, and the pending step is then removed.
        super.onBackPressed();
        if (handler != null){
            handler.removeCallbacks(hideRunnable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.dialog_fragment_voucher_splash);
        splashImagePath = getIntent().getStringExtra("splash_image");
        splashDuration = getIntent().getLongExtra("splash_duration", 1500L);

        ImageView splashImage = findViewById(R.id.voucher_splash);
        // A null extra makes the File constructor throw. A missing file leaves the ImageView
        // without a bitmap.
        File imagePath = new File(splashImagePath);
        if (imagePath.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(splashImagePath);
            splashImage.setImageBitmap(myBitmap);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // A new runnable is built on each start, and onStop removes whichever one is current.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(VoucherSplashActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityIfNeeded(intent, 0);
                finish();
            }
        };

        handler.postDelayed(hideRunnable, splashDuration);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart posts the step again when the splash comes back.
        handler.removeCallbacks(hideRunnable);
    }
}
