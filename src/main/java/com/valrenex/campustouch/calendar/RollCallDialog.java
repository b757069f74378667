/*
 * A dialog fragment that lets the user check any number of roles from a list and reports the
 * checked role keys to its host activity. The nested Builder gathers RoleLabel entries and an
 * initial selection, then stores both as Gson JSON strings in the fragment arguments. onCreate
 * reads those strings back from the arguments on first creation, or from saved state after
 * recreation. onSaveInstanceState writes the current roles and selection under the same keys.
 * onCreateDialog turns the roles into a multi-choice AlertDialog whose checkboxes edit
 * selectedRoles in place, and OK hands the set to the activity cast in onAttach.
 */
package com.valrenex.campustouch.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valrenex.campustouch.R;
import com.valrenex.gps.users.model.GpsUserRole;
import com.valrenex.tokknox.users.model.RoleLabel;
import com.valrenex.tokknox.users.model.Session;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RollCallDialog extends AppCompatDialogFragment {
    /**
     * These keys are shared by the Builder's arguments and the saved instance state, so onCreate
     * reads both sources in the same way.
     */
    private static final String ARGS_KEY_ROLES = "ArgsKey.roles";
    private static final String ARGS_KEY_SELECTED_ROLES = "ArgsKey.selectedRoles";

    /**
     * The hosting activity must implement this callback. It receives the role keys checked when OK
     * is pressed, and the set is never null.
     */
    public interface OnRolesChosenListener {
        void onRolesChosen(RollCallDialog dialog, Set<String> selectedRoles);
    }

    /**
     * Created in onCreate only when roles JSON is present, otherwise created on demand in
     * onSaveInstanceState.
     */
    private Gson gson;
    private List<RoleLabel> roles;
    /**
     * Role keys that are currently checked. It is null until something is selected or restored,
     * and the checkbox listener changes it in place.
     */
    private Set<String> selectedRoles;
    private OnRolesChosenListener onRolesChosenListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host activity does not implement
        // OnRolesChosenListener.
        onRolesChosenListener = (OnRolesChosenListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the initial values come from the arguments. After recreation they come
        // from saved state, which holds the user's in-progress checks rather than the initial
        // ones.
        if (null == savedInstanceState) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                String json = bundle.getString(ARGS_KEY_ROLES);
                if (json != null) {
                    gson = new GsonBuilder().create();
                    // The anonymous TypeToken subclass keeps the generic type, so Gson rebuilds a
                    // List<RoleLabel> and not raw maps.
                    roles = gson.fromJson(json, new TypeToken<List<RoleLabel>>() {
                    }.getType());

                    // The selection is read only when roles JSON exists, because every writer
                    // stores a selection only alongside roles.
                    json = bundle.getString(ARGS_KEY_SELECTED_ROLES);
                    if (json != null) {
                        selectedRoles = gson.fromJson(json, new TypeToken<Set<String>>() {
                        }.getType());
                    }
                }
            }

        } else {
            String json = savedInstanceState.getString(ARGS_KEY_ROLES);
            if (json != null) {
                gson = new GsonBuilder().create();
                roles = gson.fromJson(json, new TypeToken<List<RoleLabel>>() {
                }.getType());

                json = savedInstanceState.getString(ARGS_KEY_SELECTED_ROLES);
                if (json != null) {
                    selectedRoles = gson.fromJson(json, new TypeToken<Set<String>>() {
                    }.getType());
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (roles != null) {
            if (gson == null) {
                gson = new GsonBuilder().create();
            }

            outState.putString(ARGS_KEY_ROLES, gson.toJson(roles));
            // An empty selection is not written, so on restore selectedRoles stays null, which the
            // dialog treats as nothing checked.
            if (selectedRoles != null && selectedRoles.size() > 0) {
                outState.putString(ARGS_KEY_SELECTED_ROLES, gson.toJson(selectedRoles));
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Gather data for the multi-choice AlertDialog
        String[] roleTexts;
        boolean[] checked;

        // Both arrays run parallel to roles, so index i matches roles.get(i). The click listener
        // depends on this when it uses which.
        if (roles != null) {
            int size = roles.size();
            roleTexts = new String[size];
            checked = new boolean[size];
            for (int i = 0; i < size; i++) {
                RoleLabel roleLabel = roles.get(i);

                String txt = roleLabel.getText();
                // When a label has no text, a default label is built from the role and the current
                // session's org sports type and category.
                if (txt == null) {
                    txt = GpsUserRole.getDefaultLabel(getActivity(), roleLabel.getRole(),
                            Session.getCurrent().getOrgData().sportsType,
                            Session.getCurrent().getOrganizationCategory(), 1);
                }
                roleTexts[i] = txt;

                // For example, roles [staff, player] with selectedRoles {player} give checked
                // [false, true].
                checked[i] = (selectedRoles != null && selectedRoles.contains(roleLabel.getRole()));
            }

        } else {
            roleTexts = new String[0];
            checked = new boolean[0];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fragment_roll_call_title)
                .setMultiChoiceItems(roleTexts, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Keeping selectedRoles in step with the checkboxes lets
                        // onSaveInstanceState keep unfinished choices across recreation.
                        if (isChecked) {
                            if (selectedRoles == null) {
                                selectedRoles = new HashSet<String>();
                            }
                            selectedRoles.add(roles.get(which).getRole());

                        } else {
                            if (selectedRoles != null) {
                                selectedRoles.remove(roles.get(which).getRole());
                            }
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty set is passed when nothing was ever selected, so the listener
                        // never receives null.
                        onRolesChosenListener.onRolesChosen(RollCallDialog.this, selectedRoles != null ? selectedRoles : new HashSet<String>());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }




    /**
     * Collects roles in insertion order together with the initial selection, and packs both into a
     * new dialog's arguments.
     */
    public static class Builder {
        private List<RoleLabel> roles;
        private Set<String> selectedRoles;

        /**
         * A role whose key matches an existing one, ignoring case, is not added again, but
         * isSelected is still applied. For example, adding "staff" first selected and then
         * unselected leaves one entry that is unchecked, because the last call decides.
         */
        public Builder addRole(RoleLabel role, boolean isSelected) {
            if (roles != null) {
                boolean exists = false;
                for (RoleLabel r : roles) {
                    if (StringUtils.equalsIgnoreCase(r.getRole(), role.getRole())) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    roles.add(role);
                }

            } else {
                roles = new LinkedList<>();
                roles.add(role);
            }

            if (isSelected) {
                if (selectedRoles == null) {
                    selectedRoles = new HashSet<>();
                }
                // Selection uses the exact role string, while the duplicate check above ignores
                // case.
                selectedRoles.add(role.getRole());

            } else {
                if (selectedRoles != null) {
                    selectedRoles.remove(role.getRole());
                }
            }

            return this;
        }

        public RollCallDialog build() {
            RollCallDialog dlg = new RollCallDialog();

            Bundle args = null;
            // With no roles no arguments are set, and the dialog then shows an empty list.
            if (roles != null && roles.size() > 0) {
                Gson gson = new Gson();

                args = new Bundle();
                args.putString(ARGS_KEY_ROLES, gson.toJson(roles));
                if (selectedRoles != null && selectedRoles.size() > 0) {
                    args.putString(ARGS_KEY_SELECTED_ROLES, gson.toJson(selectedRoles));
                }
            }
            if (args != null) {
                dlg.setArguments(args);
            }

            return dlg;
        }
    }
}
