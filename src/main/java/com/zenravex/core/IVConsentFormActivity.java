/*
 * Shows a consent form from the consent_form layout, using the keys and privacy policy link passed
 * in as intent extras. Consent or refusal is saved under GivenConsentKey and the activity closes.
 * The close button counts as a refusal, which also sends a rejection request on a new thread and
 * makes the recorder abort. On every resume the action bar and system bars are hidden.
 */
package com.zenravex.core;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Objects;

public class IVConsentFormActivity extends Activity {
	static public final String GivenConsentKey = "ZenraVexGivenConsent";
	private String developerKey,
	               projectKey,
	               deviceKey,
	               sessionKey,
	               privacyPolicyUrl;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Expects developer, project, device, session and privacyPolicy as string extras;
		// getString returns null for a missing key, and that field stays null.
		Bundle bundle = getIntent().getExtras();

		developerKey = bundle.getString("developer");
		projectKey = bundle.getString("project");
		deviceKey = bundle.getString("device");
		sessionKey = bundle.getString("session");
		privacyPolicyUrl = bundle.getString("privacyPolicy");

		setContentView(R.layout.consent_form);


		Button privacyButton = findViewById(R.id.PrivacyButton);
		privacyButton.setOnClickListener(this::PrivacyPolicyOnClick);

		Button consentButton = findViewById(R.id.ConsentButton);
		consentButton.setOnClickListener(this::OnConsent);

		Button refuseButton = findViewById(R.id.RefuseButton);
		refuseButton.setOnClickListener(this::OnDecline);

		Button closeButton = findViewById(R.id.CloseButton);
		closeButton.setOnClickListener(this::OnDecline);

		// FROM_HTML_MODE_LEGACY needs API 24, so on older devices these three views keep the text
		// the layout gives them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			((TextView) findViewById(R.id.Paragraph2)).setText(Html.fromHtml(getString(R.string.paragraph_2), Html.FROM_HTML_MODE_LEGACY));
			((TextView) findViewById(R.id.Paragraph3)).setText(Html.fromHtml(getString(R.string.paragraph_3), Html.FROM_HTML_MODE_LEGACY));
			privacyButton.setText(Html.fromHtml(getString(R.string.privacy_button_text), Html.FROM_HTML_MODE_LEGACY));
		}

		if(IVUtility.verboseLogging) Log.i("ZenraVex.Core", "Showing Consent Form...");
	}

	private void PrivacyPolicyOnClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
		startActivity(intent);
	}

	private void OnConsent(View view) {
		Close(true);
	}

	private void OnDecline(View view) {
		Close(false);
	}

	/**
	 * The choice is saved before finish and before any request. Only a refusal contacts the
	 * server, on a new thread so the click handler does not wait for it.
	 */
	private void Close(boolean zenravexGivenConsentValue) {
		if(IVUtility.verboseLogging) Log.i("ZenraVex.Core", "Closing consent form with consent [" + (zenravexGivenConsentValue ? "GIVEN]" : "DECLINED]"));
		IVUtility.PrefsSetBoolean(GivenConsentKey, zenravexGivenConsentValue);
		finish();

		if(!zenravexGivenConsentValue) {
			new Thread(() -> WebRequests.RejectRecording(developerKey, projectKey, deviceKey, sessionKey)).start();
			ZenraVex.getInstance().recorderInstance.AbortRecordingForNonConsent();
		}
	}

	/**
	 * Each step has its own try, so if getActionBar returns null the system bars are still hidden.
	 */
	private void ApplySystemUIChanges() {
		try {
			ActionBar actionBar = getActionBar();
			Objects.requireNonNull(actionBar).hide();
		} catch (Exception e) {
			Log.i("ZenraVex.Core", "Cannot hide action bar!");
		}

		try {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} catch (Exception e) {
			Log.i("ZenraVex.Core", "Cannot hide status bar!");
		}
	}

	@Override
	protected void onResume() {
		// Reapplied on each resume, before the superclass call, such as after returning from the
		// privacy policy page.
		ApplySystemUIChanges();
		super.onResume();
	}
}
