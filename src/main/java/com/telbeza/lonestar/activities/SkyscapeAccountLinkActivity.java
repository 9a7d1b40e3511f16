/*
 * On creation, if AppPrefs marks an account as linked, clears that flag and finishes at once with
 * result code 1, action "unlink" and the stored customer id as user_id; otherwise it shows its
 * layout.
 */
package com.telbeza.lonestar.activities;

import android.content.Intent;
import android.os.Bundle;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.util.AppPrefs;

public class SkyscapeAccountLinkActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_skyscape_act_link);
		getApplicationContext();
		
		if (AppPrefs.isAccountLinked()) {
			// The customer id is read before the flag is cleared and is left stored in AppPrefs.
			String customerId = AppPrefs.getCustomerId();
			AppPrefs.setAccountLinked(false);
			Intent intent = new Intent();
			intent.putExtra("account_link_action", "unlink");
			intent.putExtra("user_id", customerId);
			setResult(1, intent);
			finish();
		}
		
	}
}
