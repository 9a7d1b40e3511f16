/*
 * Shows a splash layout, then acts after 1500 ms in the foreground. If AppPrefs.getEulaShown is
 * true, it opens HomeActivity and finishes. Otherwise it shows AlertDialogFragment under the tag
 * "dialog" when InternetChecker reports a connection, or a no-connection dialog when it does not.
 * onCreate builds the handler and the runnable, onResume posts the runnable, and onPause and
 * onDestroy remove it, so the step fires only after 1.5 s of uninterrupted foreground time.
 */
package com.telbeza.lonestar.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.fragments.AlertDialogFragment;
import com.telbeza.lonestar.util.InternetChecker;
import com.telbeza.lonestar.util.AppPrefs;

public class SplashActivity extends AppCompatActivity {
	private Handler handler;
	private Runnable hideRunnable;
	// Set once the delayed step has run, so that a later resume does not run it again.
	private boolean stepDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Reset each time this activity is created, so this launch starts with the flag false.
		AppPrefs.setUpdateDialogShown(false);

		handler = new Handler();
		hideRunnable = new Runnable() {
			@Override
			public void run() {
				stepDone = true;
				if (AppPrefs.getEulaShown()) {
					Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
					startActivity(intent);
					finish();
				} else {
					if (InternetChecker.isConnected()) {
						FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
						// The show transaction goes on the back stack, so popping it takes the
						// dialog away again.
						trans.addToBackStack(null);

						DialogFragment alertDialogFragment = new AlertDialogFragment();
						// A dialog left over under the same tag is removed in the same
						// transaction, so a repeat does not stack a second copy.
						Fragment alertDialog = getSupportFragmentManager().findFragmentByTag("dialog");
						if (alertDialog != null) {
							trans.remove(alertDialog);
						}
						alertDialogFragment.show(trans, "dialog");
					} else {
						showNoInternetDialog();
					}

				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacks(hideRunnable);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The delayed step runs only while the splash is in front; a resume before it ran starts it
		// again.
		if (!stepDone) {
			// The delay counts from this resume. A pause before it ends removes the callback, and
			// the next resume restarts the full 1500 ms.
			handler.postDelayed(hideRunnable, 1500);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(hideRunnable);
	}


	/**
	 * The OK button cancels the dialog and also finishes the splash, so the user must launch again
	 * to retry the check.
	 */
	private void showNoInternetDialog() {
		final String title = getResources().getString(R.string.shortName);
		AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
		builder.setTitle(title);
		builder.setMessage("Please check your internet connection and launch app again!");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
		builder.show();
	}

}
