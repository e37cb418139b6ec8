package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import backend.BackEnd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentFormTest extends HostTest {
	private SharedPreferences preferences;

	@Before
	public void SetUp() {
		// With recording on, the session would upload chunks unless consent stops it.
		backEnd.settings.record = true;
		preferences = activity.getPreferences(Context.MODE_PRIVATE);
	}

	/** Starts a recorded session with the form enabled, and opens the form that it asks for. */
	private IVConsentFormActivity OpenForm() {
		// The seventh argument enables the form, and the last one is the policy link that the
		// privacy button opens.
		ZenraVex.Create(activity, surface, null, "dev", "proj", false, true, "https://example.com/privacy");
		Intent form = shadowOf(activity).getNextStartedActivity();
		assertEquals(IVConsentFormActivity.class.getName(), form.getComponent().getClassName());
		return Robolectric.buildActivity(IVConsentFormActivity.class, form).setup().get();
	}

	@Test
	public void AcceptStoresConsentAndPrivacyButtonOpensThePolicy() throws Exception {
		IVConsentFormActivity form = OpenForm();
		BackEnd.Session session = backEnd.sessions.get(IVAnalytics.sessionKey);

		((Button) form.findViewById(R.id.PrivacyButton)).performClick();
		Intent policy = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertEquals("https://example.com/privacy", policy.getDataString());

		((Button) form.findViewById(R.id.ConsentButton)).performClick();
		assertTrue(preferences.getBoolean(IVConsentFormActivity.GivenConsentKey, false));
		assertTrue(form.isFinishing());
		assertTrue(BackEnd.await(() -> "complete".equals(session.state), 15000));
	}

	@Test
	public void RefusalIsStoredToldAndAbortsTheRecording() throws Exception {
		IVConsentFormActivity form = OpenForm();
		BackEnd.Session session = backEnd.sessions.get(IVAnalytics.sessionKey);
		// Gives the recording time to start, so the refusal has a chunk in progress to drop.
		Thread.sleep(500);

		((Button) form.findViewById(R.id.RefuseButton)).performClick();

		assertFalse(preferences.getBoolean(IVConsentFormActivity.GivenConsentKey, true));
		assertTrue(BackEnd.await(() -> "rejected".equals(session.state), 5000));
		// Waits long enough that any chunk would have been handed on had the abort failed.
		Thread.sleep(4500);
		assertTrue(session.completes.isEmpty());
		assertTrue(backEnd.uploads.stream().noneMatch(upload -> upload.name.contains(session.id)));
	}

	@Test
	public void StoredRefusalKeepsLaterSessionsFromRecording() throws Exception {
		preferences.edit().putBoolean(IVConsentFormActivity.GivenConsentKey, false).commit();

		ZenraVex.Create(activity, surface, null, "dev", "proj", false, true, "");

		assertNull(shadowOf(activity).getNextStartedActivity());
		// reduce((a, b) -> b) takes the last key in the map's iteration order, the session this
		// Create opened.
		BackEnd.Session session = backEnd.sessions.get(backEnd.sessions.keySet().stream().reduce((a, b) -> b).get());
		Thread.sleep(3000);
		assertTrue(backEnd.uploads.stream().noneMatch(upload -> upload.name.contains(session.id)));
	}
}
