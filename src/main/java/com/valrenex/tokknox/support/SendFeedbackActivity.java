/*
 * Shows support instructions with the configured support address rendered as a mailto link. The
 * draft button builds a mailto intent prefilled with a diagnostic body. getMessageTemplate
 * assembles that body by calling the append methods in a fixed order, each adding one labelled
 * line to a shared StringBuilder. The methods are protected, so a subclass can change or extend
 * individual lines. If no installed app accepts the intent, a toast is shown instead.
 */
package com.valrenex.tokknox.support;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.lang3.StringUtils;

/**
 * Show feedback instruction to the user and compose a new draft email app to send to the support team.
 */
public class SendFeedbackActivity extends TokKnoxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);
        setUpAppBar(R.id.appBar);

        String emailAddr = getString(R.string.appconfig_support_email);
        // The address is wrapped in an anchor and substituted into the instruction format string,
        // then parsed by Html.fromHtml so the address appears as a link.
        String link = String.format("<a href=\"mailto:%s\">%s</a>", emailAddr, emailAddr);
        ((TextView)findViewById(R.id.instruction)).setText(Html.fromHtml(
                String.format(getString(R.string.activity_send_feedback_instruction_format), link)));

        // Recorded only on a fresh start, so a configuration change does not log the screen again.
        if (savedInstanceState == null) {
            recordScreenView("Support", "Settings");
        }
    }

    /**
     * Called when the "Write an email draft" button is clicked.
     * @param v button view
     */
    public void onDraftButtonClicked(View v) {
        composeEmailDraft();
    }

    private void composeEmailDraft() {
        String email = getString(R.string.appconfig_support_email);
        String msgTemplate = getMessageTemplate();

        // The address goes into the mailto URI and the template into EXTRA_TEXT; checking for a
        // handler first avoids the ActivityNotFoundException that startActivity raises when none
        // exists.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
                .putExtra(Intent.EXTRA_TEXT, msgTemplate);
        //If there is an app that can handle this intent, just start it.
        if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.activity_send_feedback_email_app_absent, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compose an email message template for customer support to gather helpful info in order to serve them.
     *
     * @return email message body
     */
    protected String getMessageTemplate() {
        // For a signed-in user the body reads, line by line: app name and version, brand, model,
        // Android release, login ID and team. It ends with the message-start label followed by ":
        // " and a newline for the user's text. Without a session the two login lines are absent.
        StringBuilder sb = new StringBuilder();
        appendAppNameAndVersion(sb);
        appendDeviceBrand(sb);
        appendDeviceModel(sb);
        appendAndroidVersion(sb);
        appendSessionInfo(sb);

        //Finally append the part for user to input his/her message
        sb.append(getString(R.string.activity_send_feedback_email_template_message_start)).append(": \n");
        return sb.toString();
    }

    protected void appendAppNameAndVersion(@NonNull StringBuilder sb) {
        sb.append(getString(R.string.appconfig_app_name)).append(' ');
        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // On lookup failure only the newline is added, leaving the app name followed by a
            // space.
            sb.append(pkgInfo.versionName).append('\n');
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sb.append('\n');
        }
    }

    protected void appendDeviceBrand(@NonNull StringBuilder sb) {
        sb.append(getString(R.string.activity_send_feedback_email_template_brand)).append(": ")
                .append(Build.BRAND).append('\n');
    }

    protected void appendDeviceModel(@NonNull StringBuilder sb) {
        sb.append(getString(R.string.activity_send_feedback_email_template_device)).append(": ")
                .append(Build.MODEL).append('\n');
    }

    protected void appendAndroidVersion(@NonNull StringBuilder sb) {
        sb.append(getString(R.string.activity_send_feedback_email_template_android_version)).append(": ")
                .append(Build.VERSION.RELEASE).append('\n');
    }

    protected void appendSessionInfo(@NonNull StringBuilder sb) {
        Session currentSession = Session.getCurrent();
        // No session means no login lines at all; a session whose organization name is blank or
        // null still gets a team line, filled with the "none" string.
        if (currentSession != null) {
            sb.append(getString(R.string.activity_send_feedback_email_template_login_id)).append(": ")
                    .append(currentSession.getUsername()).append('\n');

            sb.append(getString(R.string.activity_send_feedback_email_template_login_team)).append(": ");
            String orgName = currentSession.getOrgName();
            if (StringUtils.isNotBlank(orgName)) {
                sb.append(orgName).append('\n');
            } else {
                sb.append(getString(R.string.activity_send_feedback_email_template_login_team_none)).append('\n');
            }
        }
    }
}
