/*
 * Contact form screen that checks that name, message and email are all non-empty and then posts
 * them as form parameters to the contact URL. One progress dialog is created per submission. The
 * HTTP callbacks reuse that same dialog and turn it into a success or error message. Each time the
 * screen resumes, an analytics screen view is reported that includes the saved language code.
 */
package com.ixvoro.mp3.video.play.free.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixvoro.mp3.video.play.free.Application;
import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.utils.ApiUrls;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.msebera.android.httpclient.Header;

public class ContactActivity extends BaseActivity {

    /**
     * Created in sendFeedback and changed in place by the async response handler, so it refers to
     * the most recent submission's dialog.
     */
    private SweetAlertDialog progressDialog;
    private EditText nameEditText, emailEditText, messageEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.contact_us);

        nameEditText = findViewById(R.id.edittext_name);
        emailEditText = findViewById(R.id.edittext_email);
        messageEditText = findViewById(R.id.edittext_message);

        Button submitButton = findViewById(R.id.button_submit_message);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                validateAndSubmit();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker mTracker = ((Application) getApplication()).getTracker();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The screen name is the fixed text followed by the stored language code. If no code is
        // stored, the empty default is appended.
        mTracker.setScreenName("SettingsActivity " + prefs.getString("changeLanguage", ""));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Each field is checked in the order name, message, email, and focusView is overwritten by
     * every field that fails. The last empty field therefore gets focus. For example, with name
     * and email both empty, both show an error and email is focused.
     */
    private void validateAndSubmit() {
        boolean cancel = false;
        View focusView = null;
        // Reset errors.
        emailEditText.setError(null);
        nameEditText.setError(null);
        messageEditText.setError(null);

        String contactEmail = emailEditText.getText().toString();
        String contactName = nameEditText.getText().toString();
        String contactMessage = messageEditText.getText().toString();

        if (TextUtils.isEmpty(contactName)) {
            nameEditText.setError(getString(R.string.required_field));
            focusView = nameEditText;
            cancel = true;
        }
        if (TextUtils.isEmpty(contactMessage)) {
            messageEditText.setError(getString(R.string.required_field));
            focusView = messageEditText;
            cancel = true;
        }
        if (TextUtils.isEmpty(contactEmail)) {
            emailEditText.setError(getString(R.string.required_field));
            focusView = emailEditText;
            cancel = true;
        }

        // focusView cannot be null here, because cancel only becomes true in a branch that also
        // sets focusView.
        if (cancel) {
            // There was an error; focus the field with an error.
            focusView.requestFocus();
        } else {
            sendFeedback(contactName, contactEmail, contactMessage);
        }
    }

    /**
     * Sends the three values as the "name", "email" and "message" form fields. While waiting, it
     * shows a modal progress dialog.
     */
    private void sendFeedback(String name, String email, String message) {
        RequestParams rp = new RequestParams();
        rp.put("name", name);
        rp.put("email", email);
        rp.put("message", message);

        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText(getString(R.string.please_wait));
        // The dialog cannot be dismissed until a response arrives. Each callback below makes it
        // cancelable again.
        progressDialog.setCancelable(false);
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(ApiUrls.getContactUrl(), rp, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The progress dialog is converted into a success alert instead of being closed
                // and replaced by a new one.
                progressDialog.setTitleText(getString(R.string.thank_you_for_feedback))
                .setConfirmText(getString(R.string.dialog_ok)).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                progressDialog.setCancelable(true);
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any failure, whether a non-2xx status or a network error, gets the same server
                // error message.
                progressDialog.setTitleText(getString(R.string.server_error))
                        .setConfirmText(getString(R.string.dialog_ok)).changeAlertType(SweetAlertDialog.ERROR_TYPE);
                progressDialog.setCancelable(true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen, and the event is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
