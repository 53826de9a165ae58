/*
 * Hosts a two-tab pager for one double-frequency tag, with a UHF tab and an HF tab. start stores
 * the tag's EPC as an extra, and onCreate reads it before building the tabs; getEpc exposes it to
 * anything holding the activity. titles and fragments are parallel lists, so index 0 is the UHF
 * page and index 1 the HF page in both the adapter and the tab bar.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import app.uhf.fragment.DemoFragment;
import app.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

//双频标签页面
public class DoubleFreqPageActivity extends BaseActivity
{
    /**
     * Each title is both the tab label and the key passed to DemoFragment.createForKey.
     */
    private List<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;

    public static void start(Context context, String epc) {
        Intent intent = new Intent(context, DoubleFreqPageActivity.class);
        intent.putExtra("epc", epc);
        context.startActivity(intent);
    }

    private String epc;

    /**
     * This only reads the "epc" extra; the views and tabs are set up in initViews.
     */
    private void readEpcExtra()
    {
        Intent intent = getIntent();
        epc = intent.getStringExtra("epc");
    }

    private void initViews()
    {
        showTitle(AppConfig.getString(R.string.title_doubleFreqTag));
        viewPager = (ViewPager) findViewById(R.id.vp_content);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // This order fixes the page positions: UHF first, HF second.
        titles.add(AppConfig.uhfTagFlag);
        titles.add(AppConfig.hfTagFlag);

        for (String key : titles)
        {
            Fragment fragment = DemoFragment.createForKey(key);
            fragments.add(fragment);
        }
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        TabLayout.Tab tab0 = tabLayout.newTab();
        tab0.setText(titles.get(0));
        // Passing true makes the UHF tab the selected one at start.
        tabLayout.addTab(tab0,true);
        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setText(titles.get(1));
        tabLayout.addTab(tab1);
        // Links the tab bar to the pager so that swiping and tapping stay in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * setEpc replaces the stored epc, and getEpc returns it.
     */
    public void setEpc(String str){
        this.epc=str;
    }

    /**
     * Reads the outer activity's lists, so both must be filled before setAdapter is called.
     * getCount follows titles, and getItem expects fragments to have an entry at every title
     * index.
     */
    class TabPagerAdapter extends FragmentPagerAdapter
    {
        public TabPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
    public String getEpc(){
        return epc;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doublefreqpage);

        readEpcExtra();
        initViews();
    }


}
