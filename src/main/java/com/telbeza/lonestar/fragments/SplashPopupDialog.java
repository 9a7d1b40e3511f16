/*
 * Shows HTML from the "SplashData" argument in a WebView inside a dialog that cannot be cancelled.
 * The close button dismisses it. The "do not show" button first stores a preference and then
 * dismisses. If the "web_view_auto_hide_duration" argument is a non-zero number of seconds, the
 * dialog dismisses itself after that delay. Whenever the dialog is paused, it recreates its host
 * activity and dismisses itself.
 */
package com.telbeza.lonestar.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.util.AppPrefs;

public class SplashPopupDialog extends DialogFragment {
    TextView doNotShowButton;
    WebView bodyView;
    ImageButton closeButton;

    public SplashPopupDialog() {
        // Required empty public constructor
    }

    @Override
    public void onPause() {
        // Any pause, such as leaving the app, recreates the host activity and closes the popup.
        getActivity().recreate();
        dismiss();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_splash, container, false);

        Context appContext = getActivity().getApplicationContext();

        closeButton = view.findViewById(R.id.btn_close);
        doNotShowButton = view.findViewById(R.id.btn_donotshow);
        bodyView=view.findViewById(R.id.tv_body);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        doNotShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is saved before dismissing, so it is stored even though the
                // dialog closes at once.
                AppPrefs.setDoNotShowCustomVoucherSplash(true);
                dismiss();

            }
        });

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            String splashData = bundle.getString("SplashData");
            // Bundle.getInt returns 0 when the key is missing, which turns auto-hide off.
            int autoHideDuration=bundle.getInt("web_view_auto_hide_duration");
            // With a null base URL, relative links in the HTML have no base to resolve against.
            bodyView.loadDataWithBaseURL(null, splashData, "text/html", "UTF-8", null);
            //auto_hide webview after some time
            if(autoHideDuration!=0){
                // The dialog is created before this view and shown right after, so the timer starts here.
                if(this.getDialog() != null){
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    };
                    Handler handler =new Handler();
                    // Converts seconds to milliseconds. For example, a duration of 5 posts the
                    // dismiss 5000 ms later on the main thread's looper.
                    handler.postDelayed(runnable,autoHideDuration*1000);
                }
            }

        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside taps and back presses cannot close the popup, so it closes only through its
        // buttons, the timer or onPause.
        setCancelable(false);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is removed before content is set, as Window.requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

}
