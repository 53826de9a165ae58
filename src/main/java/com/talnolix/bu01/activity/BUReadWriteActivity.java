/*
 * Hosts four tag-operation pages for one tag in a swipeable tabbed pager, with the tag's EPC taken
 * from the launching intent. onCreate reads the EPC, then builds the title list, creates one
 * fragment per title through BaseReaderFragment.createFragment, and binds both lists to the pager
 * and the tabs. The titles and fragments lists share positions: 0 is read, 1 write, 2 lock, 3
 * kill. The casts in setFragmentsActive and in the page listener depend on that order. The
 * enableControls and disableControls overrides pass the enabled state on to all four fragments.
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
import app.zennerix.TagWriteFragment;
import app.zennerix.TagLockFragment;
import app.zennerix.TagKillFragment;
import app.zennerix.ReadTagFragment;
import app.util.AppConfig;

import com.talnolix.xiaojingling.easyuhf.R;

import java.util.ArrayList;
import java.util.List;

public class BUReadWriteActivity extends BUBaseActivity {

    private List<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    private BUReadWriteActivity.ReadWritePagerAdapter pagerAdapter;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private String epc;

    /**
     * Puts the EPC under the "epc" extra, the same key loadEpc reads back in onCreate.
     */
    public static void start(Context context, String epc) {
        Intent intent = new Intent(context, BUReadWriteActivity.class);
        intent.putExtra("epc", epc);
        context.startActivity(intent);
    }

    /**
     * Casts by position, so it only works after initViews has filled fragments in read, write,
     * lock, kill order. Called earlier, get(0) throws IndexOutOfBoundsException because the list
     * is still empty.
     */
    private void setFragmentsActive(boolean active) {
        ((ReadTagFragment) fragments.get(0)).setReadEnabled(active);
        ((TagWriteFragment)fragments.get(1)).setWriteEnabled(active);
        ((TagLockFragment)fragments.get(2)).setLockEnabled(active);
        ((TagKillFragment)fragments.get(3)).setKillEnabled(active);
    }

    private void loadEpc() {
        // Yields null if the intent carries no "epc" extra.
        epc = getIntent().getStringExtra("epc");
    }

    private void initViews() {
        setActionBarTitle(AppConfig.getString(R.string.title_readWrite));

        viewPager = (ViewPager) findViewById(R.id.vp_content);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        titles.add(AppConfig.readTagFlag);
        titles.add(AppConfig.writeTagFlag);
        titles.add(AppConfig.lockTagFlag);
        titles.add(AppConfig.killTagFlag);

        // Creates one fragment per title, added in title order, so fragments and titles stay
        // aligned by index.
        for (String title:titles)
            fragments.add(BaseReaderFragment.createFragment(title));

        pagerAdapter = new ReadWritePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of three keeps every page's fragment attached whichever tab is
        // showing, so swiping away from a page does not tear down its view.
        viewPager.setOffscreenPageLimit(3);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Pages 0, 2 and 3 refresh their EPC each time they are selected. The write page
                // at position 1 falls to default and is left as it is.
                switch (arg0) {
                    case 0:
                        ((ReadTagFragment)fragments.get(0)).refreshEpc();
                        break;
                    case 2:
                        ((TagLockFragment)fragments.get(2)).refreshEpc();
                        break;
                    case 3:
                        ((TagKillFragment)fragments.get(3)).refreshEpc();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // The first tab is added already selected, matching the pager's initial page 0.
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(0)), true);
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(1)));
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(2)));
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(3)));
        // Binding links tab taps and pager swipes both ways, and the tab labels come from the
        // adapter's getPageTitle, which returns the same titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Serves pages straight from the activity's prebuilt lists. getCount, getPageTitle and getItem
     * all index the same positions, and getItem returns the stored instance instead of building a
     * new one.
     */
    class ReadWritePagerAdapter extends FragmentPagerAdapter {
        public ReadWritePagerAdapter(FragmentManager fragmentManager) {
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

    /**
     * Replaces the EPC that loadEpc first took from the intent.
     */
    public void setEpc(String epc) {
        this.epc = epc;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_readwrite);

        // loadEpc runs before initViews, so epc already holds the intent value when the fragments
        // are created.
        loadEpc();
        initViews();
    }

    @Override
    protected void enableControls() {
        // The base class acts first, then all four fragments are switched on through
        // setFragmentsActive. This needs initViews to have filled the fragment list.
        super.enableControls();
        setFragmentsActive(true);
    }

    @Override
    protected void disableControls() {
        // Mirrors enableControls: base controls first, then each fragment's operation disabled.
        super.disableControls();
        setFragmentsActive(false);
    }

    public String getEpc() {
        return epc;
    }
}
