/*
 * Shows the Mifare, Ultralight and 15693 fragments as three swipeable tabs in a ViewPager, managed
 * by the child fragment manager. The titles and fragments lists are filled only while empty, so
 * calling onCreateView again on the same instance reuses the same fragment objects instead of
 * adding duplicates. The two lists are paired by index: tabTitles.get(i) is the title of
 * fragments.get(i).
 */
package app.ble.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.AppConfig;
import com.talnolix.xiaojingling.easyuhf.R;

import java.util.ArrayList;
import java.util.List;

public class BleTabsFragment extends BleBaseFragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private List<String> tabTitles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_readwrite_ble, container, false);
        setupViews();
        return rootView;
    }


    private void setupViews() {
        viewPager = (ViewPager) rootView.findViewById(R.id.vp_content);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        if (fragments.size() == 0) {
            tabTitles.add(AppConfig.mifareFlag);
            tabTitles.add(AppConfig.ultralightFlag);
            tabTitles.add(AppConfig.iso15693Flag);

            fragments.add(new BleMifareFragment());
            fragments.add(new BleUltralightFragment());
            fragments.add(new Ble15693Fragment());
        }
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 is at least the page count minus one, so the pager keeps all three tab
        // fragments alive while switching.
        viewPager.setOffscreenPageLimit(3);
        TabLayout.Tab firstTab = tabLayout.newTab();
        firstTab.setText(tabTitles.get(0));
        tabLayout.addTab(firstTab, true);
        TabLayout.Tab secondTab = tabLayout.newTab();
        secondTab.setText(tabTitles.get(1));
        tabLayout.addTab(secondTab);
        TabLayout.Tab thirdTab = tabLayout.newTab();
        thirdTab.setText(tabTitles.get(2));
        tabLayout.addTab(thirdTab);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Reads both lists live, so any change to them changes the count, titles and pages it reports.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

    }

}
