/*
 * Shows the personal, local chapter and national chapter profiles as three pages of a ViewPager.
 * The header works in one of two ways, depending on the layout. If it has a SlidingTabLayout, that
 * layout draws the tabs. Otherwise three TextViews act as tabs: a click moves the pager, and the
 * shared page-change listener marks the selected title as activated. The selected page is kept in
 * currentPage and saved in the instance state, so a recreated activity reopens the same page.
 */
package com.valrenex.campustouch.pkp.profiles;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;
import com.valrenex.campustouch.pkp.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.users.model.Session;

//-------------------------------//
// Activity to display the       //
// personal, chapter and         //
// national profiles             //
//-------------------------------//

public class ProfilesActivity extends TokKnoxActivity {

  /**
   * Bundle key for the selected page index.
   */
  private static final String STATE_KEY_CURRENT_PAGE = "StateKey.currentPage";

  private ViewPager pager;
  /**
   * A value of -1 means no page has been restored or selected yet, and onCreate then falls back to
   * page 0.
   */
  private int currentPage = -1;
  /**
   * Set only in the fallback branch that has no SlidingTabLayout, so it stays null in tab mode and
   * the listener checks it before use.
   */
  private TextView[] pageTitles;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profiles);
    setUpAppBar(R.id.appBar);

    // If the key is missing, the default -1 keeps the "no page yet" meaning.
    if (null != savedInstanceState) {
      currentPage = savedInstanceState.getInt(STATE_KEY_CURRENT_PAGE, -1);
    }

    pager = (ViewPager) findViewById(R.id.pager);
    // Both header modes share this listener. It records the page and keeps exactly one title
    // activated, by clearing all titles and then activating the selected one.
    final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        currentPage = position;
        if (null != pageTitles) {
          for (TextView tv : pageTitles) {
            tv.setActivated(false);
          }
          pageTitles[position].setActivated(true);
        }
        // Asks for the options menu to be rebuilt on every page change.
        supportInvalidateOptionsMenu();
      }
    };

    SlidingTabLayout slidingTabs = (SlidingTabLayout) findViewById(R.id.slidingTabs);
    if (null != slidingTabs) {
      // The primary color is read once and used as the indicator color for every tab.
      final int primaryColor = getResources().getColor(R.color.color_primary);
      slidingTabs.setDistributeEvenly(true);
      slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
        @Override
        public int getIndicatorColor(int position) {
          return primaryColor;
        }
      });
      // In tab mode the listener goes to the tab layout rather than straight to the pager.
      slidingTabs.setOnPageChangeListener(pageChangeListener);
    } else {
      pageTitles = new TextView[3];
      pageTitles[0] = (TextView) findViewById(R.id.title0);
      pageTitles[1] = (TextView) findViewById(R.id.title1);
      pageTitles[2] = (TextView) findViewById(R.id.title2);

      // The string array must hold at least three entries, because indices 0 to 2 are read
      // directly.
      String[] titles = getResources().getStringArray(R.array.activity_profiles_page_titles);
      pageTitles[0].setText(titles[0]);
      pageTitles[1].setText(titles[1]);
      pageTitles[2].setText(titles[2]);

      pageTitles[0].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          pager.setCurrentItem(0, true);
        }
      });

      pageTitles[1].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          pager.setCurrentItem(1, true);
        }
      });

      pageTitles[2].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          pager.setCurrentItem(2, true);
        }
      });

      // Highlights the restored page, or page 0, before any page-change event arrives. For
      // example, currentPage 2 after a rotation activates title2.
      pageTitles[-1 == currentPage ? 0 : currentPage].setActivated(true);
      pager.setOnPageChangeListener(pageChangeListener);
    }

    // The organization id is read from the current session once, when the activity is created, and
    // feeds both chapter pages.
    pager.setAdapter(new ProfilesPagerAdapter(
      getSupportFragmentManager(),
      getResources().getStringArray(R.array.activity_profiles_page_titles),
      Session.getCurrent().getOrgId()));

    if (null != slidingTabs) {
      // This must come after setAdapter, because the tab layout builds its tabs from the pager's
      // adapter and its page titles.
      slidingTabs.setViewPager(pager);
    }
    // Opens the restored page, or page 0 on a fresh start.
    pager.setCurrentItem(-1 != currentPage ? currentPage : 0);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The page is saved only once an adapter is attached.
    PagerAdapter adp = pager.getAdapter();
    if (null != adp) {
      outState.putInt(STATE_KEY_CURRENT_PAGE, pager.getCurrentItem());
    }
  }

  /**
   * Maps pager positions 0, 1 and 2 to the personal, local chapter and national chapter fragments.
   * FragmentPagerAdapter calls getItem only for a position whose fragment is not already held by
   * the fragment manager.
   */
  private static class ProfilesPagerAdapter extends FragmentPagerAdapter {

    private static final int PAGE_PERSONAL_PROFILE = 0;
    private static final int PAGE_CHAPTER_PROFILE = 1;
    private static final int PAGE_NATIONAL_PROFILE = 2;

    private String[] pageTitles;
    private String chapterOrgId;

    /**
     * The same organization id serves both chapter pages, and the type constant passed to
     * ChapterProfileFragment tells local and national apart.
     */
    public ProfilesPagerAdapter(@NonNull FragmentManager fm, @NonNull String[] pageTitles, @NonNull String chapterOrgId) {
      super(fm);
      this.pageTitles = pageTitles;
      this.chapterOrgId = chapterOrgId;
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment;
      switch (position) {
        case PAGE_PERSONAL_PROFILE:
          fragment = new PersonalProfileFragment();
          break;
        case PAGE_CHAPTER_PROFILE:
          fragment = ChapterProfileFragment.newInstance(chapterOrgId, ChapterProfileFragment.TYPE_LOCAL_CHAPTER);
          break;
        case PAGE_NATIONAL_PROFILE:
          fragment = ChapterProfileFragment.newInstance(chapterOrgId, ChapterProfileFragment.TYPE_NATIONAL_CHAPTER);
          break;
        default:
          // Any position outside 0 to 2 throws.
          throw new IllegalArgumentException("Position " + position + " out of range");
      }
      return fragment;
    }

    @Override
    public int getCount() {
      return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // The titles array must have at least getCount() entries.
      return pageTitles[position];
    }

  } // End of class

} // End of class
