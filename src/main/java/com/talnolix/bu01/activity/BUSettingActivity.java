/*
 * Shows two settings pages in a tabbed pager and passes the base activity's enable and disable
 * calls on to both pages. initViews builds the title list, creates one fragment per title through
 * BaseReaderFragment.createFragment, and serves both lists through SettingPagerAdapter by shared
 * index. setFragmentsActive relies on the fragments having been built in that title order.
 */
package com.talnolix.bu01.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import app.zennerix.BaseReaderFragment;
import app.zennerix.BuSettingFragment;
import app.zennerix.ZenneRixFragment;
import app.util.AppConfig;

import com.talnolix.xiaojingling.easyuhf.R;

import java.util.ArrayList;
import java.util.List;

public class BUSettingActivity extends BUBaseActivity {

    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SettingPagerAdapter pagerAdapter;

    public static void start(Context context) {
        Intent intent = new Intent(context, BUSettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * Reaches the fragments through pagerAdapter, so this must run after initViews has created it,
     * or pagerAdapter is null. The casts require BuSettingFragment at index 0 and
     * ZenneRixFragment at index 1.
     */
    private void setFragmentsActive(boolean active) {
        ((BuSettingFragment)pagerAdapter.getItem(0)).setControlsEnabled(active);
        ((ZenneRixFragment) pagerAdapter.getItem(1)).setControlsEnabled(active);
    }

    private void initViews() {
        setActionBarTitle(AppConfig.getString(R.string.title_setting));

        viewPager = (ViewPager) findViewById(R.id.vp_content);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        titles.add(AppConfig.setReaderFlag);
        titles.add(AppConfig.setRfFlag);

        // Adds fragments in title order, keeping them aligned by index with titles for the adapter
        // and for the casts in setFragmentsActive.
        for (String title : titles)
            fragments.add(BaseReaderFragment.createFragment(title));

        pagerAdapter = new SettingPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // The first tab is added selected to match page 0. setupWithViewPager then links taps and
        // swipes and takes the labels from getPageTitle.
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(0)), true);
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(1)));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_bu);
        initViews();
    }

    @Override
    protected void enableControls() {
        // Base controls are toggled first, then both fragments through setFragmentsActive. This
        // needs onCreate to have run initViews first.
        super.enableControls();
        setFragmentsActive(true);
    }

    @Override
    protected void disableControls() {
        // Disabling follows the same order: base controls first, then both fragments.
        super.disableControls();
        setFragmentsActive(false);
    }

    /**
     * Returns the prebuilt fragments and titles by position. getItem hands back the stored
     * instance rather than creating a new one.
     */
    class SettingPagerAdapter extends FragmentPagerAdapter {
        public SettingPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
