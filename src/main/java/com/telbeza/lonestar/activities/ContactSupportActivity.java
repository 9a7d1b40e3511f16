/*
 * Reads a header from the launching intent, shows it, and on Send builds a mailto intent with that
 * header as subject and the typed message as body. The screen closes only once an e-mail app has
 * been launched; if none can handle the intent it stays open with a toast, keeping the typed text.
 */
package com.telbeza.lonestar.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeza.Lonestar.fmcc.R;

/**
 * Support form. The header comes from the extra its caller puts: "report_issue", "send_feedback"
 * or "contact_support". Send hands the typed message to an e-mail app, addressed to support with
 * the header as subject.
 */
public class ContactSupportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_support);
        Intent intent = getIntent();
        // Extras are tried in a fixed order and the first non-null one wins, so an intent carrying
        // both report_issue and send_feedback shows the report_issue header.
        String header = intent.getStringExtra("report_issue");
        if (header == null) header = intent.getStringExtra("send_feedback");
        if (header == null) header = intent.getStringExtra("contact_support");
        // With none of the three extras the default contact-support header is used, so the subject
        // is never null.
        final String subject = header == null ? getString(R.string.header_contact_support) : header;
        ((TextView) findViewById(R.id.txt_header)).setText(subject);
        final EditText messageInput = findViewById(R.id.txt_message);

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the choice to apps that handle e-mail
                // addresses.
                Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
                send.putExtra(Intent.EXTRA_SUBJECT, subject);
                send.putExtra(Intent.EXTRA_TEXT, messageInput.getText().toString());
                try {
                    startActivity(send);
                    finish();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ContactSupportActivity.this, getString(R.string.app_launch_failure), Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
