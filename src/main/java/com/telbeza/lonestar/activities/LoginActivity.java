/*
 * Presents a sign-in form that sends the entered email and password as JSON to a remote login
 * service on a background task, and on success stores the account in AppPrefs and finishes with
 * result code 7. The launching intent's voucher flag decides whether a third input is shown and
 * whether its text goes back to the caller as voucherCode. Other buttons open registration
 * (awaited with request code 7), send a password-reset request on a second background task, or
 * open support or the home screen. onActivityResult passes registration outcomes back to this
 * screen's caller and then finishes.
 */
package com.telbeza.lonestar.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.material.textfield.TextInputEditText;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.remote.util.SslProvider;
import com.telbeza.lonestar.util.AppPrefs;
import com.telbeza.lonestar.util.DialogHelper;
import com.telbeza.lonestar.util.InternetChecker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class  LoginActivity extends BaseActivity {
	private TextInputEditText emailInput;
	private TextInputEditText passwordInput;
	private TextInputEditText groupNameInput;
	
	private Button contactSupportButton;
	/**
	 * Holds the dialog from the latest showProgressDialog call; it stays null until a task first
	 * starts, which is why hideProgressDialog checks for null.
	 */
	ProgressDialog progressDialog;
	/**
	 * Set once in onCreate from the intent extra, false when absent; it drives the layout, the
	 * register flow and whether a voucher code is returned.
	 */
	private boolean voucherRedeemAttempted;
	private static final String logTag = LoginActivity.class.getSimpleName();
	
	private Button loginButton;
	private ImageButton closeButton;
	private Button registerButton;
	private Button resetPasswordButton;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getApplicationContext();
		Intent intent = getIntent();
		
		// Must be read before bindViews, which picks field visibility and keyboard actions
		// from this flag.
		voucherRedeemAttempted = intent.getBooleanExtra("isVoucherRedeemAttempted", false);
		
		// Order matters: bindViews binds the buttons that setListeners then attaches
		// listeners to.
		bindViews();
		setListeners();		
	}


	private void bindViews(){
		emailInput = (TextInputEditText)findViewById(R.id.txt_login_email);
		passwordInput = (TextInputEditText)findViewById(R.id.txt_login_password);
		groupNameInput = (TextInputEditText)findViewById(R.id.txt_login_group_name);
		
		loginButton = (Button)this.findViewById(R.id.btn_login_loginpage);
		closeButton = (ImageButton)this.findViewById(R.id.btn_close);
		registerButton = (Button) this.findViewById(R.id.btn_register_loginpage);
		resetPasswordButton = (Button) this.findViewById(R.id.btn_reset_password);
		contactSupportButton = (Button) this.findViewById(R.id.btn_contact_support);

		// In voucher mode the group field is shown, so the keyboard's Next on the password moves
		// to it and Done ends input there; otherwise the field is removed and the password field
		// ends input.
		if (voucherRedeemAttempted) {
			groupNameInput.setVisibility(View.VISIBLE);
			passwordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			groupNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}else {
			groupNameInput.setVisibility(View.GONE);
			passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
	}

	private void setListeners(){
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Each validator runs on its own line so both empty fields get their error
					// marker in the same click, not just the first one found.
					Boolean v1 = validateEmail();
					Boolean v2 = validatePassword();
					InternetChecker internetChecker = new InternetChecker(getApplicationContext());
					Boolean v3 = internetChecker.isConnected();
					
					// If a field is empty but the device is online, the error markers are the only
					// feedback; if offline, the alert also shows.
					if(v1 && v2 && v3){
						JSONObject loginObj = new JSONObject();
			            // The key case differs from the reset request's "email"; each request
			            // sends its keys exactly as written.
			            loginObj.put("Email", emailInput.getText().toString());
			            loginObj.put("password", passwordInput.getText().toString());
			            String json = loginObj.toString();														
						// A new task is built on every click because an AsyncTask instance can be
						// executed only once.
						new LoginTask().execute(json);
					} else if(!v3)  {
						String msg = getResources().getString(R.string.message_check_internet);
	    				showAlert(msg);
					}
				} catch (Exception e) {
					// Any exception here, such as a JSONException from put, is only printed and
					// the user sees nothing.
					e.printStackTrace();
				}
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the home screen without calling finish, so this screen stays on the back
				// stack.
				Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
				startActivity(intent);
			}
		});
		
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Example: with 30 default voucher days and a voucher attempt, a confirmation
				// dialog offering 30 days appears first; with 0 days or no attempt, registration
				// opens directly with the flag false.
				if(AppPrefs.getDefaultVoucherDays() > 0 && LoginActivity.this.voucherRedeemAttempted) {
					String message = "Create an account to access FULL content for "+ AppPrefs.getDefaultVoucherDays() + " days.";
					DialogHelper.createDialog(LoginActivity.this, getResources().getString(R.string.app_name), message, "Create Account", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					Intent intent = new Intent(LoginActivity.this, RegistrationVoucher.class);
	    					intent.putExtra("isVoucherRedeemAttempted", true);
	    					// Request code 7 routes the registration result to the second branch
	    					// of onActivityResult.
	    					startActivityForResult(intent, 7);
	    					dialog.dismiss();
	    				}
					},"No", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					dialog.dismiss();
	    				}
					}).show();
				}else {
					Intent intent = new Intent(LoginActivity.this, RegistrationVoucher.class);
					intent.putExtra("isVoucherRedeemAttempted", false);
					startActivityForResult(intent, 7);
				}
				
			}
		});
		
		resetPasswordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Boolean v1 = validateEmail();
					InternetChecker internetChecker = new InternetChecker(getApplicationContext());
					Boolean v3 = internetChecker.isConnected();
					
					// Reset needs only a non-empty email and a connection; the password field is
					// not checked.
					if(v1 && v3){
						JSONObject loginObj = new JSONObject();
			            loginObj.put("email", emailInput.getText().toString());
			            // The fixed app code "LS" is sent with every reset request.
			            loginObj.put("appcode", "LS");
			            String json = loginObj.toString();														
						new ResetPasswordTask().execute(json);
					} else if(!v3)  {
						String msg = getResources().getString(R.string.message_check_internet);
	    				showAlert(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		contactSupportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ContactSupportActivity.class);
				String message = getResources().getString(R.string.header_contact_support);
				intent.putExtra("contact_support", message);
				startActivity(intent);
			}
		});
	}

	private Boolean validateEmail(){
    	Boolean isValid = true;
    	// Only emptiness is checked, not address format; the error text joins the hint string and
    	// the "is required" string with a space.
    	if(emailInput.getText().toString().length() == 0){
    		emailInput.setError(getResources().getString(R.string.email_hint)+ " " + getResources().getString(R.string.is_required));
    		isValid = false;
    	}
    	return isValid;
    }
    
    private Boolean validatePassword(){
    	Boolean isValid = true;
    	if(passwordInput.getText().toString().length() == 0){
    		passwordInput.setError(getResources().getString(R.string.password_hint)+ " " + getResources().getString(R.string.is_required));
    		isValid = false;
    	}
    	return isValid;
    }

	/**
	 * Both handled request codes end with setResult(7) and finish in the cases that return data,
	 * so the caller gets the same extras shape as from linkAccount.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 6){
			if(data != null){
				String registerAction = data.getStringExtra("key_register_action");
				// "skip_register" closes this screen without setting a result, "login" leaves the
				// user on the form, "success_register" returns a link result, and any other value
				// is ignored.
				switch (registerAction) {
					case "skip_register":
						this.finish();
						break;
					case "login":
						break;
					case "success_register":
						Intent intent = new Intent();
						intent.putExtra("account_link_action", "link");
						intent.putExtra("isVoucherRedeemAttempted", voucherRedeemAttempted);
						if (voucherRedeemAttempted) {
							// The voucher code is taken from the registration's returned data, and
							// only when this screen was opened for a voucher.
							intent.putExtra("voucherCode", data.getStringExtra("voucherCode"));
						}
						setResult(7, intent);
						finish();
						break;
				
				}
			}
		}

		// This is checked separately from request code 6, but a single result matches at most one
		// of them.
		if (requestCode == 7) {
			if (data != null) {

				Intent intent = new Intent();
				intent.putExtra("account_link_action", data.getStringExtra("account_link_action"));
				// Here the voucher flag is read from the returned data, not from this activity's
				// field, and it also decides whether voucherCode is forwarded.
				intent.putExtra("isVoucherRedeemAttempted", data.getBooleanExtra("isVoucherRedeemAttempted", false));
				if (data.getBooleanExtra("isVoucherRedeemAttempted", false)) {
					intent.putExtra("voucherCode", data.getStringExtra("voucherCode"));
				}
				intent.putExtra("askForRedeemDialog", data.getBooleanExtra("askForRedeemDialog", false));
				setResult(7, intent);
				finish();
			}
		}
	}
	
    /**
     * Shows an indeterminate wait dialog and keeps it so hideProgressDialog can dismiss it. Both
     * tasks pair these two calls around their request.
     */
    public void showProgressDialog(){
		 // Each call replaces the stored reference, so hideProgressDialog can dismiss only the
		 // most recent dialog.
		 progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.message_wait), true);
	 }

	public void hideProgressDialog(){
		if(null != progressDialog && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
    /**
     * Takes the JSON body as its single parameter and returns the response text, or an empty
     * string on any failure; onPreExecute and onPostExecute run on the UI thread around the
     * network call.
     */
    class LoginTask extends AsyncTask<String, Void, String>{
    	
    	@Override
		protected String doInBackground(String... params) {
    		String wsUrl = "https://groupapi.provider.example/api/login";
    		StringBuffer response = new StringBuffer();
    		try {
    			URL url = new URL(wsUrl);
    			BufferedReader br;
                if( URLUtil.isHttpsUrl(wsUrl)) {
                	HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                	// The body is encoded as UTF-8 before Content-Length is set, so the header
                	// counts bytes, not characters; for example "é" counts as 2.
                	byte[] postData = params[0].getBytes( "utf-8" );
                    con.setRequestMethod("POST");
        			// The HTTPS path uses the socket factory from SslProvider's SSL context in
        			// place of the platform default.
        			con.setSSLSocketFactory(SslProvider.getInstance(LoginActivity.this).getSslContext().getSocketFactory());
        			con.setRequestProperty("Content-Type", "application/json");
        			con.setRequestProperty("Content-Length", String.valueOf(postData.length));
        			// Only the connect timeout is 30 seconds; no read timeout is set, so reading
        			// uses the connection default.
        			con.setConnectTimeout(30000);
        			con.setDoOutput(true);
        			
        			// Writing the body requires setDoOutput(true) above, and getOutputStream is
        			// where the connection is opened.
        			OutputStream os = con.getOutputStream();
        			os.write(postData);						        			
        			os.flush();
        			os.close();
        			
        			// Non-200 responses are read from the error stream so a server error body with
        			// a "message" reaches onPostExecute; with no error body, building the reader
        			// throws and the catch returns an empty string.
        			if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
        				br = new BufferedReader(new InputStreamReader(con.getInputStream()));
        			} else {
        				br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
        			}

                } else {
	    			HttpURLConnection con = (HttpURLConnection) url.openConnection();
	    			byte[] postData = params[0].getBytes( "utf-8" );
	    			con.setRequestMethod("POST");
	    			con.setRequestProperty("Content-Type", "application/json");
	    			con.setRequestProperty("Content-Length", String.valueOf(postData.length));
	    			con.setConnectTimeout(30000);
	    			con.setDoOutput(true);
	    			
	    			OutputStream os = con.getOutputStream();
					os.write(postData);						        			
				    os.flush();
					os.close();
	    			
					if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
	    				br = new BufferedReader(new InputStreamReader(con.getInputStream()));
	    			} else {
	    				br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
	    			}
                }
                
    			String inputLine;
    			while ((inputLine = br.readLine()) != null) {
    				// A space is appended after every line, so a one-line body comes back with a
    				// trailing space, which JSONObject parsing ignores.
    				response.append(inputLine + " ");
    		    }
    		} catch (Exception e) {
    			e.printStackTrace();
    			// The empty string cannot be parsed in onPostExecute, so the user sees the default
    			// failure message.
    			return "";
    		}
    		return response.toString();
		}
    	
    	@Override
    	  protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
            }
    	
    	 @Override
         protected void onPostExecute(String jsonResult) {
            super.onPostExecute(jsonResult);
            hideProgressDialog();
           
            // The default message is shown if parsing fails or if "status" or "CustomerId" is
            // missing, because getString throws for a missing key.
            String message = getResources().getString(R.string.default_login_failure_msg);
			try {
				JSONObject jsonObj = new JSONObject(jsonResult);
				String status = jsonObj.getString("status");
				
				// Only the exact text "success" counts; any other status shows the server's
				// "message" field.
				if(status != null && status.equals("success")) {
					String customerId = jsonObj.getString("CustomerId");
					Log.i(logTag,"customerId ::"+customerId);
					linkAccount(customerId);
					
				}else{
					message = jsonObj.getString("message");
					showAlert(message);
				}
					
			} catch(Exception e) {
				showAlert(message);
			}		
         }   	
    }
    
    /**
     * Saves the linked flag, the customer id and the email text as the username in AppPrefs, then
     * finishes with result code 7 and action "link"; in voucher mode the group-field text is
     * returned as voucherCode.
     */
    private void linkAccount(String customerId) {
    	AppPrefs.setAccountLinked(true);
    	AppPrefs.setCustomerId(customerId);
    	AppPrefs.setUsername(emailInput.getText().toString());
    	
    	Intent intent = new Intent();
		intent.putExtra("account_link_action", "link");
		intent.putExtra("isVoucherRedeemAttempted", voucherRedeemAttempted);
		if (voucherRedeemAttempted) {
			intent.putExtra("voucherCode", groupNameInput.getText().toString());
		}
		setResult(7, intent);
		finish();
    }
    
    private void showAlert(String message){
    	
		// The alert title comes from the shortName string resource.
		String deactivatePopup = getResources().getString(R.string.shortName);
	    DialogHelper.showDialog(this, deactivatePopup, message);
    }

	/**
	 * Sends the reset request the same way LoginTask sends its request; only the endpoint and the
	 * result handling differ.
	 */
	class ResetPasswordTask extends AsyncTask<String, Void, String>{
    	
    	@Override
		protected String doInBackground(String... params) {
    		String wsUrl = "https://api.provider.example/api/resetpasswordlink";
    		StringBuffer response = new StringBuffer();
    		try {
    			URL url = new URL(wsUrl);
    			BufferedReader br;
                if( URLUtil.isHttpsUrl(wsUrl)) {
                	HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                	byte[] postData = params[0].getBytes( "utf-8" );
                    con.setRequestMethod("POST");
        			con.setSSLSocketFactory(SslProvider.getInstance(LoginActivity.this).getSslContext().getSocketFactory());
        			con.setRequestProperty("Content-Type", "application/json");
        			con.setRequestProperty("Content-Length", String.valueOf(postData.length));
        			con.setConnectTimeout(30000);
        			con.setDoOutput(true);
        			
        			OutputStream os = con.getOutputStream();
        			os.write(postData);						        			
        			os.flush();
        			os.close();
        			
        			if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
        				br = new BufferedReader(new InputStreamReader(con.getInputStream()));
        			} else {
        				br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
        			}

                } else {
	    			HttpURLConnection con = (HttpURLConnection) url.openConnection();
	    			byte[] postData = params[0].getBytes( "utf-8" );
	    			con.setRequestMethod("POST");
	    			con.setRequestProperty("Content-Type", "application/json");
	    			con.setRequestProperty("Content-Length", String.valueOf(postData.length));
	    			con.setConnectTimeout(30000);
	    			con.setDoOutput(true);
	    			
	    			OutputStream os = con.getOutputStream();
					os.write(postData);						        			
				    os.flush();
					os.close();
	    			
					if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
	    				br = new BufferedReader(new InputStreamReader(con.getInputStream()));
	    			} else {
	    				br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
	    			}
                }
                
    			String inputLine;
    			while ((inputLine = br.readLine()) != null) {
    				response.append(inputLine + " ");
    		    }
    		} catch (Exception e) {
    			e.printStackTrace();
    			return "";
    		}
    		return response.toString();
		}
    	
    	@Override
    	  protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
            }
    	
    	 @Override
         protected void onPostExecute(String jsonResult) {
            super.onPostExecute(jsonResult);
            hideProgressDialog();
           
            // This default text is shown only when the response cannot be parsed or lacks "status"
            // or "message".
            String message = getResources().getString(R.string.reset_password_message);
			try {
				JSONObject jsonObj = new JSONObject(jsonResult);
				String status = jsonObj.getString("status");
				
				// Both branches show the server's "message", so the status does not change what
				// the user sees.
				if(status != null && status.equals("success")) {
					 message = jsonObj.getString("message");
					 if(message == null)    return;
					 
				}else{
					message = jsonObj.getString("message");
					if(message == null)    return;
				}
				showAlert(message);
					
			} catch(Exception e) {
				showAlert(message);
			}		
         }   	
    }
}
