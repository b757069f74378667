/*
 * Extends the base account settings screen with a role spinner and an about-me field whose
 * behavior depends on the session's organization category. For category 1, onCreateView hides the
 * address and phone fields, onUserLoaded fills a two-choice spinner with no selection listener,
 * and createNewInfo keeps the session's role. For other categories the spinner lists role choices,
 * and selecting position 1 shows the about-me views. In those categories createNewInfo turns the
 * spinner position into a role string and a note extra. The spinner stays disabled, so the saved
 * role comes from the position set when the user loaded, not from user input.
 */
package com.valrenex.campustouch.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrenex.campustouch.R;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class AccountFragment extends com.valrenex.tokknox.settings.AccountFragment
        implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "CTAccountFragment";
    private Spinner roleChoices;
    private TextView aboutMeLabel;
    private EditText aboutMeEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up in the layout the base class returns, so that layout must contain
        // roleChoices, aboutMeLabel and aboutMe.
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        roleChoices = (Spinner) layout.findViewById(R.id.roleChoices);
        roleChoices.setOnItemSelectedListener(this);
        roleChoices.setEnabled(false); // key step to prevent user from changing role

        aboutMeLabel = (TextView) layout.findViewById(R.id.aboutMeLabel);
        aboutMeEditText = (EditText) layout.findViewById(R.id.aboutMe);

        if (1 == Session.getCurrent().getOrganizationCategory()) {
            // Only need the user's name and primary email, nothing else!
            layout.findViewById(R.id.addressLabel).setVisibility(View.GONE);
            // The address and phone edit texts are fields inherited from the base fragment.
            addressLine1EditText.setVisibility(View.GONE);
            addressLine2EditText.setVisibility(View.GONE);
            addressLine3EditText.setVisibility(View.GONE);

            officePhoneEditText.setVisibility(View.GONE);
            homePhoneEditText.setVisibility(View.GONE);
        }

        return layout;
    }

    @Override
    protected void onUserLoaded(User user) {
        super.onUserLoaded(user);

        // Runs after the base class has handled the user. Category 1 gets the two-choice spinner,
        // and every other category gets the full role list.
        if (1 == Session.getCurrent().getOrganizationCategory()) {
            fillInFlightTeamUserInfo(user);
        } else {
            fillInUserInfo(user);
        }
    }

    protected void fillInUserInfo(User currentUser) {
        String role = currentUser.getRole();
        if (role != null) {
            // With a role set, the adapter is built from all but the last array entry, so five
            // strings give four choices. The array must have at least one entry, because a
            // capacity of -1 throws IllegalArgumentException.
            String[] arr = getResources().getStringArray(R.array.fragment_account_role_choices);
            // The last string shall be removed
            int arrLen = arr.length;
            ArrayList<String> arrList = new ArrayList<String>(arrLen - 1);
            for (int i = 0; i < arrLen - 1; i++) {
                arrList.add(arr[i]);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, arrList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            roleChoices.setAdapter(adapter);

            // Roles match case-insensitively to fixed positions, which must follow the order of
            // the role choices array; createNewInfo maps the same positions back.
            if (StringUtils.equalsIgnoreCase("staff", role)) {
                roleChoices.setSelection(0);
            } else if (StringUtils.equalsIgnoreCase("player", role)) {
                roleChoices.setSelection(1);
            } else if (StringUtils.equalsIgnoreCase("family", role)) {
                roleChoices.setSelection(2);
            } else {
                // Unknown roles display as position 3, and createNewInfo saves the session's role
                // back for them.
                roleChoices.setSelection(3); // "other"
                TokKnoxLog.w(TAG, "User %s has an unrecognized role %s. Display as %s",
                        currentUser.getEmail(), role, roleChoices.getItemAtPosition(3));
            }
        } else {
            // With no role, the whole array is used, including its last entry, and position 3 is
            // selected.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.fragment_account_role_choices, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            roleChoices.setAdapter(adapter);
            roleChoices.setSelection(3); // "other"
            TokKnoxLog.d(TAG, "User %s has not set any role.", currentUser.getEmail());
        }

        // StringUtils treats a null role as unequal. The about-me views are shown and filled from
        // the note extra only for a player.
        if (StringUtils.equalsIgnoreCase(role, "player")) {
            aboutMeLabel.setVisibility(View.VISIBLE);
            aboutMeEditText.setVisibility(View.VISIBLE);
            aboutMeEditText.setText(currentUser.getStringExtras("note"));
        }
    }

    private void fillInFlightTeamUserInfo(User user) {
        // Only show two choices
        roleChoices.setOnItemSelectedListener(null);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.tournament_role_labels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        roleChoices.setAdapter(adapter);

        String role = user.getRole();
        // A null role also falls to position 1, since equalsIgnoreCase returns false for null.
        if (StringUtils.equalsIgnoreCase("staff", role)) {
            roleChoices.setSelection(0);
        } else {
            // Treat every other role as "player", e.g. "family"
            roleChoices.setSelection(1);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Visibility follows the position alone, so moving off position 1 hides the views but
        // keeps their text.
        if (1 != Session.getCurrent().getOrganizationCategory()) {
            // position 1 should express that the user is selected as a player
            if (1 == position) {
                aboutMeLabel.setVisibility(View.VISIBLE);
                aboutMeEditText.setVisibility(View.VISIBLE);
            } else {
                aboutMeLabel.setVisibility(View.GONE);
                aboutMeEditText.setVisibility(View.GONE);
            }
        }
        // else not reached since the listener is removed, see fillInFlightTeamUserInfo
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Losing the selection hides the about-me views, just as any position other than 1 does.
        if (1 != Session.getCurrent().getOrganizationCategory()) {
            aboutMeLabel.setVisibility(View.GONE);
            aboutMeEditText.setVisibility(View.GONE);
        }
        // else not reached since the listener is removed, see fillInFlightTeamUserInfo
    }

    @Override
    protected User createNewInfo() {
        // Starts from the base class's result and then overwrites the role and the note extra.
        User newInfo = super.createNewInfo();
        Session session = Session.getCurrent();

        if (1 == session.getOrganizationCategory()) {
            // For the primary user, keep their original role
            newInfo.setRole(session.getRole());
        } else {
            // NOTE: Spinner.getSelectedItem() returns the string content of the choice, which
            // makes it hard to do internationalization, so we take the positions into account.
            int roleChoice = roleChoices.getSelectedItemPosition();
            switch (roleChoice) {
                case 0:
                    newInfo.setRole("staff");
                    newInfo.setExtras("note", null);
                    break;
                case 1:
                    newInfo.setRole("player");
                    // Only a note with non-whitespace text is kept. For example, "  " is stored as
                    // null, the same value every non-player role writes.
                    String note = aboutMeEditText.getText().toString();
                    if (StringUtils.isNotBlank(note)) {
                        newInfo.setExtras("note", note);
                    } else {
                        newInfo.setExtras("note", null);
                    }
                    break;
                case 2:
                    newInfo.setRole("family");
                    newInfo.setExtras("note", null);
                    break;
                // Position 3 ("other") or no selection keeps the session's role, since the
                // spinner cannot be changed.
                default:
                    newInfo.setRole(session.getRole());
                    newInfo.setExtras("note", null);
                    break;
            }
        }
        return newInfo;
    }
}
