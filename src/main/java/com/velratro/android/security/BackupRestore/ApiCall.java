package com.velratro.android.security.BackupRestore;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velratro.android.security.R;
import com.velratro.android.security.util.BFUtilCommon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts requestJson to the URL passed as the first execute argument and shows a non-cancelable progress
 * dialog meanwhile. The parsed reply goes to the listener on the UI thread.
 */
public class ApiCall extends AsyncTask<String, Void, String> {
	private String result;
	private Context ctx;
	private OnTaskCompleted listener;
	/**
	 * This is static so a callback can dismiss it through ApiCall.pDialog. Each new task replaces
	 * the previous dialog.
	 */
	public static ProgressDialog pDialog;

	private JSONObject requestJson;

	public ApiCall(Context context, OnTaskCompleted listener, JSONObject object) {
		this.listener = listener;
		this.ctx = context;
		this.requestJson = object;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(ctx);
		pDialog.setMessage(ctx.getResources().getString(R.string.pleasewait));
		pDialog.setCancelable(false);
		pDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		ServiceHandler sh = new ServiceHandler();
		// Making a request to url and getting response
		BFUtilCommon.k7Log("Debug", "Response", "> " + requestJson, true);
		// Only params[0] is read, and it is the request URL. Any further execute arguments are
		// ignored.
		String jsonStr = sh.makeServiceCall(params[0],
				ServiceHandler.POST, requestJson);
		BFUtilCommon.k7Log("Debug", "Response", "> " + jsonStr, true);
		return jsonStr;
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);

		if (pDialog.isShowing())
			pDialog.dismiss();

		try {
			JSONObject jsonObj;
			// A null reply, or one that is not JSON, becomes a "Not-OK" object carrying the
			// server_issue text, so the listener always gets "status" and "message".
			if (result != null) {
				jsonObj = new JSONObject(result);
			} else {
				jsonObj = new JSONObject();
				jsonObj.put("status", "Not-OK");
				jsonObj.put("message", ctx.getResources().getString(R.string.server_issue));
			}
			listener.onTaskCompleted(jsonObj);

		} catch (JSONException e) {
			e.printStackTrace();
			onPostExecute(null);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Toast.makeText(ctx, ctx.getResources().getString(R.string.unable_reach_server), Toast.LENGTH_SHORT).show();
		}

	}

}
