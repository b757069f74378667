/*
 * Builds the dashboard screen from a Dashboard stored in its arguments as Gson JSON, together with
 * the ordinal of a ButtonStyle. onCreateView inflates the layout and wires the avatar and the
 * organization name to onSignOutRequested. It then adds one full-width button per module, which
 * calls onDestinationRequested with the module ID, and finally applies the style and loads the
 * avatar. setButtonStyle and refreshUserAvatar can be called before the view exists: the style is
 * kept in a field and applied later, and the avatar refresh is skipped.
 */
package com.valrenex.tokknox.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.users.model.LocalizedText;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.util.Locale;

/**
 * The dashboard page: one button per module of the dashboard, and the user's avatar with the
 * organization's name, which opens the account menu. Taps go to the activity, which must
 * implement NavigationListener.
 */
public class NavigationFragment extends Fragment {

    /**
     * Saved by ordinal: DEFAULT must stay 0 and SEMI_TRANSPARENT 1.
     */
    public enum ButtonStyle {
        DEFAULT,
        SEMI_TRANSPARENT
    }

    public interface NavigationListener {
        void onDestinationRequested(NavigationFragment fragment, String moduleId);

        void onSignOutRequested(NavigationFragment fragment, String destDisplayName);
    }

    /**
     * Argument keys. The dashboard is stored as a JSON string and the style as an int ordinal.
     */
    private static final String ARGS_KEY_DASHBOARD = "ArgsKey.dashboard";
    private static final String ARGS_KEY_BUTTON_STYLE = "ArgsKey.buttonStyle";

    private LinearLayout moduleButtons;
    private ImageView userAvatar;
    /**
     * Null until setButtonStyle runs. Once set, it takes precedence over the style in the
     * arguments.
     */
    private ButtonStyle buttonStyle;

    /**
     * style must be non-null because its ordinal is read here. The dashboard is serialized with a
     * new Gson and read back the same way in onCreateView.
     */
    public static NavigationFragment newInstance(Organization.Dashboard dashboard, ButtonStyle style) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_DASHBOARD, new Gson().toJson(dashboard));
        args.putInt(ARGS_KEY_BUTTON_STYLE, style.ordinal());

        NavigationFragment frag = new NavigationFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation, container, false);
        moduleButtons = (LinearLayout) layout.findViewById(R.id.moduleButtons);
        userAvatar = (ImageView) layout.findViewById(R.id.userAvatar);

        Session current = Session.getCurrent();
        // With no current session the name is null, so the label shows nothing and sign-out is
        // requested with a null name.
        final String orgName = current != null ? current.getOrgName() : null;
        ((TextView) layout.findViewById(R.id.orgName)).setText(orgName);
        // One listener serves both the avatar and the name. The activity is cast to
        // NavigationListener at tap time, not when the view is created.
        View.OnClickListener accountClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NavigationListener) getActivity()).onSignOutRequested(NavigationFragment.this, orgName);
            }
        };
        userAvatar.setOnClickListener(accountClick);
        layout.findViewById(R.id.orgName).setOnClickListener(accountClick);

        // The dashboard is parsed from the arguments each time the view is created, so the buttons
        // are rebuilt from scratch whenever the view is recreated.
        Organization.Dashboard dashboard = new Gson().fromJson(getArguments().getString(ARGS_KEY_DASHBOARD), Organization.Dashboard.class);
        for (final Module module : dashboard.getModules()) {
            Button button = new Button(getActivity());
            button.setText(getName(module));
            // A module without an icon gets a text-only button. Otherwise the icon goes in the
            // left drawable slot.
            if (module.getIcon() != null) {
                button.setCompoundDrawablesWithIntrinsicBounds(module.getIcon().getResId(), 0, 0, 0);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NavigationListener) getActivity()).onDestinationRequested(NavigationFragment.this, module.getId());
                }
            });
            // MATCH_PARENT width and WRAP_CONTENT height, so the buttons stack full-width in the
            // LinearLayout.
            moduleButtons.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // A style set before the view existed wins over the one it was created with.
        setButtonStyle(buttonStyle != null ? buttonStyle : ButtonStyle.values()[getArguments().getInt(ARGS_KEY_BUTTON_STYLE)]);
        refreshUserAvatar();
        return layout;
    }

    /**
     * The name in the device's locale, else the en_US one.
     */
    private static String getName(Module module) {
        // Compared as Locale.toString gives it, e.g. de_DE. A text tagged only de does not match a
        // de_DE device.
        String curLocale = Locale.getDefault().toString();
        String name = null;
        // An exact match returns at once, and en_US is only a fallback (the last en_US text wins).
        // The result is null if neither appears. Example: device de_DE with [en_US Home, de_DE
        // Start] first records Home, then returns Start.
        for (LocalizedText text : module.getNames()) {
            if (curLocale.equals(text.getLocale())) {
                return text.getText();
            }
            if (Locale.US.toString().equals(text.getLocale())) {
                name = text.getText();
            }
        }
        return name;
    }

    public void setButtonStyle(ButtonStyle style) {
        buttonStyle = style;
        // Before the view exists only the field is stored. onCreateView applies it once the
        // buttons have been added.
        if (moduleButtons == null) {
            return;
        }
        // Any style other than SEMI_TRANSPARENT, including null, gets the default background.
        int background = ButtonStyle.SEMI_TRANSPARENT == style ? R.drawable.button_semi_transparent : R.drawable.button_default;
        // Every child of moduleButtons is restyled, and onCreateView adds only module buttons to
        // it.
        for (int i = 0; i < moduleButtons.getChildCount(); i++) {
            moduleButtons.getChildAt(i).setBackgroundResource(background);
        }
    }

    public void refreshUserAvatar() {
        Session current = Session.getCurrent();
        // Skipped before the view exists or when there is no session, so it can be called again
        // later to load the avatar.
        if (userAvatar != null && current != null) {
            ThumbnailUtils.loadUserAvatar(getActivity(), current.getUserId(), userAvatar);
        }
    }
}
