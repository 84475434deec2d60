/*
 * Writes the details of a throwable to a single crash_report.txt in the app's internal files
 * folder and later offers to send it by email. saveCrashReportToFile puts build and event header
 * lines first, then the stack trace. crashReportExists lets callers check for a saved report, and
 * sendCrashReportViaEmail attaches that file through a FileProvider when present. The recipient,
 * subject and body come from overridable helpers.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter {

    private static CrashReporter instance = null;

    /**
     * Created lazily on first call; later calls return the same instance.
     */
    public static CrashReporter getInstance() {
        if(instance == null) instance = new CrashReporter();
        return instance;
    }

    public void saveCrashReportToFile(Throwable throwable) {
        final String EOL = "\n";

        // Timestamps use UTC so reports compare regardless of device time zone; the z pattern
        // prints the zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String crashFound = "CC App Crash Date: " + sdf.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
        String plgOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String environment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String sha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);

        // Built even when no event is selected, but written only if the oid is non-empty.
        String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        File crashReport = getCrashFile();

        // The earlier report is removed first, so a new crash replaces the previous one.
        if (crashReport.exists()) {
            crashReport.delete();
        }

        if (crashReport.getParentFile() != null && !crashReport.getParentFile().exists()) {
            crashReport.getParentFile().mkdirs();
        }

        // An IOException here is swallowed, leaving no report and no error.
        try {
            crashReport.createNewFile();

            PrintWriter printWriter = new PrintWriter(crashReport);
            printWriter.println(crashFound);
            printWriter.println(plgOid);
            printWriter.println(environment);
            printWriter.println(sha);
            printWriter.println(releaseVersion);
            if(!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                printWriter.println(eventOid);
            }
            // println adds its own line end, so this leaves three blank lines between the header
            // and the stack trace.
            printWriter.println(EOL + EOL);
            throwable.printStackTrace(printWriter);
            printWriter.close();
        } catch (IOException e) {
            // error writing log
        }
    }

    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    @NonNull
    private File getCrashFile() {
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // One recipient, chosen by getEmailRecipient.
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        sendIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File crashReport = getCrashFile();
        if (crashReport.exists()) {
            // The attachment is a FileProvider content URI, and the read-permission flag set above
            // lets the chosen app open it.
            sendIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(context, "com.pelnenix.appYuNnwlGGDT.file.provider", crashReport));
        }

        try {
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that may not be an
            // activity.
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.universal_action_chooser))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ex) {
            // When no app can handle the chooser, a short toast is shown instead of failing.
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    @VisibleForTesting
    protected String getEmailRecipient() {
        // Admins at app level receive the report at their own display email; everyone else sends
        // to a fixed fallback address.
        return User.getInstance().isAdminAtAppLevel() ? User.getInstance().getDisplayEmail() : "crash-reports@example.com";
    }

    @VisibleForTesting
    protected String getCrashReportEmailSubject() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        // The app display name is substituted into the subject string resource; the body helper
        // does the same with its own resource.
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    @VisibleForTesting
    protected String getCrashReportEmailBody() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }

}
