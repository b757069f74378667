package com.valrenex.tokknox.dashboard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.analytics.AnalyticsService;
import com.valrenex.tokknox.browser.OrgBrowserFragment;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.utils.ViewPagerUtils;
import com.valrenex.tokknox.wallpaper.WallpaperFragment;
import com.viewpagerindicator.PageIndicator;

import org.apache.commons.lang3.StringUtils;

public class HomeFragment extends Fragment {

	/**
	 * The home screen is where users can navigate to different parts of the application by clicking
	 * the buttons.
	 */

	private ViewPager viewPager;
	/**
	 * Created in onCreate and reattached to each new view in onViewCreated.
	 */
	private PagerAdapter pagerAdapter;
	private NavigationFragment.ButtonStyle buttonStyle = NavigationFragment.ButtonStyle.DEFAULT;

	public static HomeFragment newInstance(@NonNull Organization.Dashboard defaultDashboard) {
		Bundle args = new Bundle();
		// The dashboard is stored as JSON because the arguments bundle cannot hold it directly; it
		// is parsed back when page 0 is built.
		args.putString(ARGS_KEY_DEFAULT_DASHBOARD, new Gson().toJson(defaultDashboard));

		HomeFragment frag = new HomeFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The child fragment manager restores the wallpaper fragment itself after re-creation, so
		// adding it again would create a duplicate.
		if (savedInstanceState == null) {
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.wallpaperFragment, new WallpaperFragment(), FRAGMENT_WALLPAPER)
					.commit();
		} else {
			// The style is restored by ordinal, so reordering ButtonStyle values changes which
			// style old saved state maps to; a missing key means DEFAULT.
			buttonStyle = NavigationFragment.ButtonStyle.values()[savedInstanceState.getInt(STATE_KEY_BUTTON_STYLE, NavigationFragment.ButtonStyle.DEFAULT.ordinal())];
		}

		pagerAdapter = new HomeScreenPagerAdapter(getChildFragmentManager());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// DEFAULT is not saved because restoring falls back to it when the key is absent.
		if (NavigationFragment.ButtonStyle.DEFAULT != buttonStyle) {
			outState.putInt(STATE_KEY_BUTTON_STYLE, buttonStyle.ordinal());
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_home, container, false);
		viewPager = (ViewPager)layout.findViewById(R.id.pager);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewPager.setAdapter(pagerAdapter);

		PageIndicator pageIndicator = (PageIndicator)view.findViewById(R.id.pageIndicator);
		pageIndicator.setViewPager(viewPager);
		// Syncs the indicator with a page the pager may already have restored.
		pageIndicator.setCurrentItem(viewPager.getCurrentItem());
		// Listening through the indicator, not the pager, because the indicator takes over the
		// pager's page change listener.
		pageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Only the browser page reacts; the web view is shown and a screen view is
				// recorded each time it becomes visible.
				if (BROWSER_FRAGMENT_PAGE_INDEX == position) {
					// Returns null if the pager has not created this page yet.
					OrgBrowserFragment frag = (OrgBrowserFragment)ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), position);
					if (frag != null) {
						frag.showWebView();

						AnalyticsService analytics = (AnalyticsService)((TokKnoxApplication)getActivity().getApplication()).getService("Analytics");
						if (analytics != null) {
							String title = frag.getTitle();
							// A blank page title falls back to the generic browser title for
							// analytics.
							if (StringUtils.isBlank(title)) {
								title = getString(R.string.fragment_browser_title);
							}
							analytics.recordScreenView(title, "Browser");
						}
					}
				}
			}
		});
	}

	/**
	 * Checks if this fragment has handled the back pressed event.
	 * If a page after the first one within the ViewPager is being displayed, this fragment
	 * moves the ViewPager back by one page and consumes the event.
	 * <p/>
	 * If the fragment did not consume the back press, then the calling activity can choose to
	 * ignore it or follow up with its own behavior.
	 */
	public boolean handleBackPressed() {
		// Returns true only when the pager moved back a page; on the first page the caller handles
		// the back press.
		boolean handled = true;

		int curPage = viewPager.getCurrentItem();
		if (curPage > 0) {
			// Not on the first page, so go back one page
			viewPager.setCurrentItem(curPage - 1, true);
		} else {
			// On the first page, leave the back press to the caller
			handled = false;
		}

		return handled;
	}

	/**
	 * Instructs the browser page to navigate to a bookmark.
	 */
	public void goToBookmark(int index) {
		OrgBrowserFragment frag = (OrgBrowserFragment)ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), BROWSER_FRAGMENT_PAGE_INDEX);
		if (frag != null) {
			frag.goToBookmark(index);
		}
	}

	/**
	 * If the opened activity loads a default wallpaper to display on the screen, this method
	 * is called to adjust the buttons to match.
	 */
	public void onDefaultWallpaperLoaded() {
		// The field is updated even when the navigation page does not exist yet, so getItem builds
		// it with the right style later.
		buttonStyle = NavigationFragment.ButtonStyle.DEFAULT;

		NavigationFragment frag = (NavigationFragment)ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), NAVIGATION_FRAGMENT_PAGE_INDEX);
		if (frag != null) {
			frag.setButtonStyle(buttonStyle);
		}
	}

	/**
	 * If the opened activity loads a custom wallpaper to display on the screen, this method
	 * is called to adjust the buttons to match.
	 */
	public void onCustomWallpaperLoaded() {
		buttonStyle = NavigationFragment.ButtonStyle.SEMI_TRANSPARENT;

		NavigationFragment frag = (NavigationFragment)ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), NAVIGATION_FRAGMENT_PAGE_INDEX);
		if (frag != null) {
			frag.setButtonStyle(buttonStyle);
		}
	}

	/**
	 * Indicates by the activity that the settings page has been updated. This allows the
	 * home page to update any related info it contains.
	 */
	public void onSettingsUpdated() {
		NavigationFragment frag = (NavigationFragment)ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), NAVIGATION_FRAGMENT_PAGE_INDEX);
		if (frag != null) {
			frag.refreshUserAvatar();
		}
	}

	/**
	 * Instantiates a new instance of the fragment that should display the user's current organization.
	 *
	 * @return A fragment that displays a web page related to a particular organization.
	 */
	protected Fragment createBrowserFragment() {
		OrgBrowserFragment frag = new OrgBrowserFragment();
		Bundle args = new Bundle();
		// Asks the browser fragment to update its title as pages load.
		args.putBoolean("ArgsKey.updateTitle", true);
		frag.setArguments(args);
		return frag;
	}

	protected static final String ARGS_KEY_DEFAULT_DASHBOARD = "ArgsKey.defaultDashboard";

	/**
	 * The pager adapter that switches between all pages the pager will display.
	 * This includes the main navigation fragment that serves as the home page and
	 * the fragment for the user's current organization.
	 */
	private class HomeScreenPagerAdapter extends FragmentPagerAdapter {

		public HomeScreenPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			if (i == NAVIGATION_FRAGMENT_PAGE_INDEX) {
				// Each call decodes the dashboard from the arguments again, so page 0 can be
				// rebuilt without extra state.
				Organization.Dashboard defaultDashboard = new Gson().fromJson(getArguments().getString(ARGS_KEY_DEFAULT_DASHBOARD), Organization.Dashboard.class);
				fragment = NavigationFragment.newInstance(defaultDashboard, buttonStyle);
			} else if (BROWSER_FRAGMENT_PAGE_INDEX == i) {
				fragment = createBrowserFragment();
			} else {
				// Only positions 0 and 1 exist, matching getCount and the page index constants.
				throw new IllegalArgumentException("Position " + i + " is not recognized");
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	private static final int NAVIGATION_FRAGMENT_PAGE_INDEX = 0;
	private static final int BROWSER_FRAGMENT_PAGE_INDEX = 1;
	private static final String FRAGMENT_WALLPAPER = "WallpaperFragment";
	private static final String STATE_KEY_BUTTON_STYLE = "StateKey.buttonStyle";

}
