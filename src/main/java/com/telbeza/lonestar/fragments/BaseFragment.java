/*
 * Base for the app's fragments: empty event hooks that subclasses override as needed, plus two
 * shared screen actions. promptSignOutOrLogin refuses while a download runs. Otherwise it asks a
 * signed-in customer to confirm sign-out, or opens the login screen for everyone else.
 * openAboutScreen starts the about activity.
 */
package com.telbeza.lonestar.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.activities.AboutActivity;
import com.telbeza.lonestar.activities.LoginActivity;
import com.telbeza.lonestar.activities.SkyscapeAccountLinkActivity;
import com.telbeza.lonestar.util.AppPrefs;
import com.telbeza.lonestar.util.AppUtils;

public abstract class BaseFragment extends Fragment {

  /**
   * No-op hooks for cover, download, extraction, title-manager and purchase events. A subclass
   * overrides only the events it handles.
   */
  public void refreshCoverImage() {}

  public void onExtractionStarted() {}

  public void onExtractionComplete() {}

  public void onDownloadResumed() {}

  public void onTitleManagerConnected() {}

  public void onTitleManagerDisconnected() {}

  public void onDownloadProgress(int percent) {}

  public void onDownloadPaused() {}

  public void onDownloadCancelled() {}

  public void onPurchaseSelected() {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Results go to the host activity's onActivityResult, because startActivityForResult is called
   * on the activity, not on this fragment.
   */
  public void promptSignOutOrLogin(boolean isVoucherRedeemAttempted) {
    // While a download is in progress, the only effect is a long toast. No dialog or screen opens.
    if (AppUtils.isDownloadInProgress()) {
      String msg = getActivity().getResources().getString(R.string.msg_download_progress);
      Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    } else {
      String customerId = AppPrefs.getCustomerId();

      // A null id or the literal "anonymous" counts as not signed in and goes to login.
      if (customerId != null && !customerId.equals("anonymous")) {
        com.telbeza.lonestar.util.DialogHelper.createDialog(
                getActivity(),
                getResources().getString(R.string.app_name),
                "Do you want to Sign Out?",
                "YES",
                new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, int id) {
                    // YES does not sign out here. It opens the account-link screen with request
                    // code 1.
                    Intent intent = new Intent(getActivity(), SkyscapeAccountLinkActivity.class);
                    getActivity().startActivityForResult(intent, 1);
                  }
                },
                "NO",
                new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, int id) {
                    // NO only closes the prompt.
                    dialog.dismiss();
                  }
                })
            .show();
      } else {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // The voucher flag is passed so the login screen knows whether a redeem attempt led here.
        // Request code 7 marks this result.
        intent.putExtra("isVoucherRedeemAttempted", isVoucherRedeemAttempted);
        getActivity().startActivityForResult(intent, 7);
      }
    }
  }

  public void openAboutScreen() {
    Intent intent = new Intent(getActivity(), AboutActivity.class);
    getActivity().startActivity(intent);
  }
}
