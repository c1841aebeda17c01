/*
 * Checks session ids, their rotation after idleness or old age, and the sampling decision of
 * SessionManager. It does this by backdating the timestamps that the manager keeps in the
 * "otel_rum_session_prefs" SharedPreferences.
 */
package io.valvadex.android.agent.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    // The manager is a process-wide singleton bound to the first context, so its cases share one
    // test.
    @Test
    public void aSessionLivesUntilIdleOrTooOldAndCarriesItsSamplingDecision() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("otel_rum_session_prefs", Context.MODE_PRIVATE);
        SessionManager sessions = SessionManager.getInstance(context);

        // Sampling rate 1.0 yields a sampled session; rate 0.0 further down yields an unsampled
        // one.
        String id = sessions.createNewSession(1.0);
        // An id is "x" or "z" followed by digits and lowercase letters.
        assertTrue(id.matches("[xz][0-9a-z]+"));
        assertTrue(sessions.shouldSample());
        assertEquals(id, sessions.getSessionId());

        // Last activity moved 16 minutes back: the next getSessionId treats the session as idle
        // and starts a new one.
        prefs.edit().putLong("session_last_ts", System.currentTimeMillis() - 16 * 60 * 1000L).commit();
        String afterIdle = sessions.getSessionId();
        assertNotEquals(id, afterIdle);

        // A start moved four hours back also starts a new session, so age alone ends a session.
        prefs.edit().putLong("session_start_ts", System.currentTimeMillis() - 4 * 60 * 60 * 1000L).commit();
        assertNotEquals(afterIdle, sessions.getSessionId());

        sessions.createNewSession(0.0);
        assertFalse(sessions.shouldSample());
    }
}
