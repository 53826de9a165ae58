/*
 * Hosts four tab pages, titled by the read, write, lock and kill flags, in a ViewPager linked to a
 * TabLayout. The EPC arrives as an intent extra and is kept in a field that getEpc and setEpc
 * expose. Selecting the read, lock or kill page calls refreshEpc on that page's fragment.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import app.uhf.fragment.DemoFragment;
import app.uhf.fragment.KillTagFragment;
import app.uhf.fragment.LockTagFragment;
import app.uhf.fragment.ReadTagFragment;
import app.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class ReadWriteActivity extends BaseActivity {
	/**
	 * Parallel lists: index i of titles and of fragments describe the same page, and
	 * TabPagerAdapter reads both.
	 */
	private List<String> titles = new ArrayList<String>();
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private TabPagerAdapter pagerAdapter;
	private String epc;

	/**
	 * The EPC travels as the "epc" extra, which readEpcExtra reads back.
	 */
	public static void start(Context context, String epc) {
		Intent intent = new Intent(context, ReadWriteActivity.class);
		intent.putExtra("epc", epc);
		context.startActivity(intent);
	}

	private void readEpcExtra() {
		// retriever参数
		epc = getIntent().getStringExtra("epc");
	}
	
	public void setEpc(String epc) {
		this.epc = epc;
	}
	
	public String getEpc() {
		return epc;
	}

	private void initViews() {
		showTitle(AppConfig.getString(R.string.title_readWrite));
		viewPager = (ViewPager) findViewById(R.id.vp_content);
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		titles.add(AppConfig.readTagFlag);
		titles.add(AppConfig.writeTagFlag);
		titles.add(AppConfig.lockTagFlag);
		titles.add(AppConfig.killTagFlag);
		
		for (String title : titles) {
			// The casts in onPageSelected expect the fragments at positions 0, 2 and 3 to be
			// ReadTagFragment, LockTagFragment and KillTagFragment, so they depend on the order of
			// the titles above.
			fragments.add(DemoFragment.createForKey(title));
		}
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// With four pages, a limit of 3 keeps every page attached whichever page is selected.
		viewPager.setOffscreenPageLimit(3);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// Position 1, the write page, gets no refresh.
				switch (position) {
				case 0:
					((ReadTagFragment)fragments.get(0)).refreshEpc();
					break;
				case 2:
					((LockTagFragment)fragments.get(2)).refreshEpc();
					break;
				case 3:
					((KillTagFragment)fragments.get(3)).refreshEpc();
					break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
		});
		TabLayout.Tab tab1 = tabLayout.newTab();
		tab1.setText(titles.get(0));
		tabLayout.addTab(tab1, true);
		TabLayout.Tab tab2 = tabLayout.newTab();
		tab2.setText(titles.get(1));
		tabLayout.addTab(tab2);
		TabLayout.Tab tab3 = tabLayout.newTab();
		tab3.setText(titles.get(2));
		tabLayout.addTab(tab3);
		TabLayout.Tab tab4 = tabLayout.newTab();
		tab4.setText(titles.get(3));
		tabLayout.addTab(tab4);
		// setupWithViewPager rebuilds the tabs from the adapter's getPageTitle, which returns the
		// same titles as the tabs added above.
		tabLayout.setupWithViewPager(viewPager);
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readwrite);

		// readEpcExtra only reads the extra; initViews then builds the pager and tabs.
		readEpcExtra();
		initViews();
	}

	/**
	 * Inner class so it can read the activity's titles and fragments lists.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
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
