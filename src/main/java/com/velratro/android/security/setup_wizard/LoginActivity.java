/*
 * Signs a user into an online account during setup. The login button runs validateFields, which
 * copies the email and password into fields, then requires the consent checkbox, then starts
 * SNLoginConnection. That task posts the credentials and reads the XML response. On success it
 * stores the returned certkey, the email and the password under the SN_LOGIN preference store, and
 * the activity then opens the registration chooser. Text links open web pages in a browser or
 * bundled asset pages in PrivacyPolicy. registrationResponse handles a status broadcast by opening
 * the dashboard for the SignedUp or Registered status.
 */
package com.velratro.android.security.setup_wizard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velratro.android.security.DashboardActivity;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.PrivacyPolicy;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.registration.RegistrationStatus;
import com.velratro.android.security.framework.K7ProgressDialog;
import com.velratro.android.security.network.HTTPManager;
import com.velratro.android.security.registration.RegistrationChooserActivity;
import com.velratro.android.security.util.BFUtils;

import java.util.HashMap;

public class LoginActivity extends Activity {

	Context mContext;
	EditText emailField = null;
	EditText passwordField = null;
	private CheckBox consentCheckBox;

	TextView txtForgetpwd = null;
	TextView txtChangepwd = null;
	ProgressBar progressBar = null;

	String phoneNumber = "";
	/**
	 * Filled by validateFields and read by the background task, so validation must run before the
	 * task starts.
	 */
	String email = "";
	String password = "";
	String pin = "";

	AntiTheftConfig config;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.setup_wizard_login);

		emailField = (EditText) findViewById(R.id.setup_wizard_login_user_email);
		passwordField = (EditText) findViewById(R.id.setup_wizard_login_user_password);

		((TextView)findViewById(R.id.login_header)).setText(getResources().getString(R.string.sn_login_header));

		Button registration = (Button)findViewById(R.id.setup_wizard_login_id);
		registration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(validateFields()) {
					// consentCheckBox is assigned at the end of onCreate; clicks only arrive after
					// onCreate returns, so it is set by then.
					if(consentCheckBox.isChecked()) {
						new SNLoginConnection().execute();
					} else Toast.makeText(mContext, R.string.error_accept_privacypolicy,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		config = AntiTheftConfig.load(mContext);

		txtForgetpwd = (TextView) findViewById(R.id.setup_wizard_forgetpwd_link);
		txtChangepwd = (TextView) findViewById(R.id.setup_wizard_changepwd_link);
		// The null checks allow layouts that lack these links.
		if(txtForgetpwd != null) {
			txtForgetpwd.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent ev) {
					try {
						// Opens the page on ACTION_DOWN and returns true to take the gesture; if
						// no app can view the URL, the exception is caught and false is returned.
						if (ev.getAction() == MotionEvent.ACTION_DOWN) {
							String url = getResources().getString(R.string.sn_forgetpwd_link);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(i);
							return true;
						}
					} catch (ActivityNotFoundException e) {
						return false;
					}
					return false;
				}
			});
		}
		if(txtChangepwd != null) {
			txtChangepwd.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent ev) {
					// Same pattern as the forgot-password link, with the account-creation URL.
					if (ev.getAction() == MotionEvent.ACTION_DOWN) {
						try {
							String url = getResources().getString(R.string.sn_createac_link);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(i);
							return true;
						} catch (ActivityNotFoundException e) {
							return false;
						}
					}
					return false;
				}
			});
		}

		progressBar = (ProgressBar) findViewById(R.id.setup_wizard_registration_progress_bar);
		if(progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}

		TextView signInTitle = (TextView) findViewById(R.id.setup_wizard_sign_in_title);
		if(signInTitle != null) {
			signInTitle.setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(mContext));
		}

		TextView link_terms=(TextView) findViewById(R.id.termsofuse);
		// Unlike the links above, this one and sensitive_policy are not null-checked, so the
		// layout must contain both.
		link_terms.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent(LoginActivity.this,PrivacyPolicy.class);
					// PageUrl points PrivacyPolicy at a page bundled in the app's assets.
					intent.putExtra("PageUrl","file:///android_asset/terms.html");
					startActivity(intent);
					return true;
				}

				return false;
			}
		});

		TextView textView=(TextView) findViewById(R.id.sensitive_policy);
		textView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent(LoginActivity.this,PrivacyPolicy.class);
					intent.putExtra("PageUrl","file:///android_asset/mobileprivacy.html");
					startActivity(intent);
					return true;
				}

				return false;
			}
		});
		consentCheckBox = (CheckBox) findViewById(R.id.chkboxagree);
	}

	private void showRegistrationChooserActivity() {
		startActivity(new Intent(mContext, RegistrationChooserActivity.class));
	}

	/**
	 * Returns false if either field is missing. Otherwise the email must match
	 * Patterns.EMAIL_ADDRESS and the password must have at least 4 characters; for example, "abc"
	 * fails and sets the error on the password field. Only the first failing field gets an error.
	 */
	private boolean validateFields() {
		if (emailField != null && passwordField != null) {
			email = BFUtils.getStringFromEditText(emailField);
			password = BFUtils.getStringFromEditText(passwordField);

			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				emailField.setError(getResources().getString(R.string.user_reg_email_error));
				emailField.setFocusable(true);
				return false;
			}

			if (password.length() < 4) {
				passwordField.setError(getResources().getString(R.string.user_reg_password_error));
				passwordField.setFocusable(true);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Expects a RegistrationStatus under the "status" extra; a missing extras bundle throws. The
	 * message shows as a short toast for every status, then again as a long toast before the
	 * dashboard opens for SignedUp or Registered.
	 */
	BroadcastReceiver registrationResponse = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			RegistrationStatus status = (RegistrationStatus) intent.getExtras().get("status");
			String message = intent.getStringExtra("message");

			if(progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			switch (status) {
			case SignedUp:
			case Registered:
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				context.startActivity(new Intent(context, DashboardActivity.class));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * SN_LOGIN names the preference store; the other three are keys inside it.
	 */
	public final static String SN_LOGIN = "SNLogin";
	public final static String SN_CERT_COOKIE = "SNCertCookie";
	public final static String SN_LOGIN_PWD = "SNLoginPassword";
	public final static String SN_LOGIN_EMAIL = "SNLoginEmailId";

	/**
	 * onPreExecute and onPostExecute run on the UI thread around the network call in
	 * doInBackground; resultMessage carries the text from the background step to the toast.
	 */
	private class SNLoginConnection extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog mProgressDialog;
		String resultMessage = "";

		@Override
		protected void onPreExecute() {
			mProgressDialog = K7ProgressDialog.showDialog(mContext,
					getResources().getString(R.string.sn_login_dialog_title),
					getResources().getString(R.string.sn_login_dialog_msg));
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ret = false;

			HTTPManager httpManager = HTTPManager.getInstance();

			HashMap<String, String> mMsgParams = new HashMap<String, String>();
			mMsgParams.put("login_id", email);
			mMsgParams.put("password", password);

			HashMap<String, Object> response = httpManager
					.postForXml(K7Application.SN_ACCOUNT_LOGIN_URL, mMsgParams);

			// StatusCode must be present as an Integer, since unboxing null throws; any status
			// other than 200 gives the server-not-found message.
			if ((Integer) response.get("StatusCode") == 200) {
				// result must be a numeric string. For example, "0" together with a certkey leads
				// to the three values being stored and true being returned; any other result, or a
				// missing certkey, gives the not-successful message.
				int result = Integer.parseInt((String) response.get("result"));
				String certkey = (String) response.get("certkey");

				if (result == 0 && certkey != null) {
					BFUtils.saveInPrefStore(mContext, SN_LOGIN,
							SN_CERT_COOKIE, certkey);
					BFUtils.saveInPrefStore(mContext, SN_LOGIN,
							SN_LOGIN_EMAIL, email);
					BFUtils.saveInPrefStore(mContext, SN_LOGIN,
							SN_LOGIN_PWD, password);

					resultMessage = getResources().getString(R.string.sn_login_succuess);
					ret = true;
				} else {
					resultMessage = getResources()
							.getString(R.string.setup_wizard_login_not_succuess);
				}
			} else {
				resultMessage = getResources().getString(R.string.update_status_server_not_found);
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// The dialog is dismissed on both paths; only success moves on to the registration
			// chooser.
			mProgressDialog.dismiss();
			if (aBoolean) {
				Toast.makeText(mContext, resultMessage, Toast.LENGTH_LONG).show();
				showRegistrationChooserActivity();
			} else {
				Toast.makeText(mContext, resultMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
