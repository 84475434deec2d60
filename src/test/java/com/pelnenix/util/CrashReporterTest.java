/*
 * Under Robolectric, checks that an uncaught exception writes crash_report.txt with a date line,
 * the build header, an event line when an event is selected, and the stack trace. It also checks
 * that sending the report starts a chooser wrapped around an email intent with the file attached,
 * addressed to the support address or to the display email of an admin at app level, and that a
 * toast shows when no email app is installed.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    
    private final Application application = RuntimeEnvironment.getApplication();
    
    @Before
    public void setUp() throws Exception {
        FileProviderRoots.forget();
    }
    
    private List<String> crashWithEvent(String eventOid) throws Exception {
        // commit writes synchronously, so the crash path reads the new value. putString with null
        // removes the key, which leaves no event selected.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(Event.SELECTED_EVENT_OID, eventOid).commit();
        // Calls the default uncaught-exception handler directly, as an uncaught throw would, and
        // then reads the report from the app's files directory.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        return Files.readAllLines(new File(application.getFilesDir(), "crash_report.txt").toPath());
    }
    
    @Test
    public void anUncaughtCrashLeavesTheReport() throws Exception {
        List<String> lines = crashWithEvent(null);
        assertTrue(lines.get(0).matches("CC App Crash Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC"));
        // With no event selected, the date line is followed by four header lines and then an empty
        // line at index 5.
        assertEquals(List.of("CC App Oid: YuNnwlGGDT", "CC Build Environment: production",
                "CC Build Sha: development", "CC Release Version: 1.0", ""), lines.subList(1, 6));
        assertTrue(lines.contains("java.lang.IllegalStateException: boom"));
        assertTrue(CrashReporter.getInstance().crashReportExists());
        
        // With an event selected, index 5 holds the event line instead. The event line therefore
        // comes after the release line and before the blank line.
        assertEquals("CC Event Oid: ev-7", crashWithEvent("ev-7").get(5));
    }
    
    private Intent sendAndGetSendIntent() {
        CrashReporter.getInstance().sendCrashReportViaEmail();
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in its EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
    
    @Test
    public void theReportIsMailedToSupportOrToAnAdmin() {
        CrashReporter.getInstance().saveCrashReportToFile(new RuntimeException("boom"));
        Intent send = sendAndGetSendIntent();
        assertEquals("Bearing crash report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Bearing stopped unexpectedly. The crash report is attached.", send.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"crash-reports@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The first 50 characters are exactly the scheme and the file provider's authority, so
        // only those parts of the attachment URI are compared.
        assertEquals("content://com.pelnenix.appYuNnwlGGDT.file.provider", report.toString().substring(0, 50));
        
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean(User.ADMIN_AT_APP_LEVEL, true).putString(User.DISPLAY_EMAIL, "admin@example.com").commit();
        // The stored admin flag and display email are both set. The recipient becomes that email
        // instead of the support address.
        assertArrayEquals(new String[]{"admin@example.com"}, sendAndGetSendIntent().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
    
    @Test
    public void withoutAnEmailAppAToastShows() {
        // With activity checking on, Robolectric refuses to start an intent that nothing resolves.
        // The test expects no started activity and the no-email toast instead.
        shadowOf(application).checkActivities(true);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals("No e-mail app is installed.", ShadowToast.getTextOfLatestToast());
    }
    
}
