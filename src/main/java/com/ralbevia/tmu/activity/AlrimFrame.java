package com.ralbevia.tmu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ralbevia.tmu.R;
import com.ralbevia.tmu.fragment.AlrimFragment;
import com.ralbevia.tmu.fragment.SlideMenu;
import com.ralbevia.tmu.neoInterface.AlrimInterface;

/**
 * The notice boxes, as pages of AlrimFragment under the sliding menu: new, sender (the menu's
 * "history"), important and search. The "slide_toggle" extra picks the page, new by default.
 */
public class AlrimFrame extends BaseFrame implements AlrimInterface {

	private static final String[] TYPES = {"new", "sender", "important", "search"};

	private ViewPager viewPager;
	// Set when a screen opened from here returns, so every page is built anew and reloads.
	private boolean update_flag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Commons.actList.add(this);

		((TextView) findViewById(R.id.tv_title_name)).setText(getString(R.string.alrim));
		((Button) findViewById(R.id.btn_title_talk)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), TalkFrame.class), 0);
				finish();
			}
		});
		((Button) findViewById(R.id.btn_title_pref)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), Preference.class), 0);
			}
		});

		setBehindContentView(R.layout.slide_menu);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlideMenu()).commit();
		setContentView(R.layout.alrim_main);

		SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// The menu is built anew each time it opens, so its counts are current.
		sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			public void onOpened() {
				getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlideMenu()).commit();
			}
		});

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) { return AlrimFragment.newInstance(TYPES[position]); }

			@Override
			public int getItemPosition(Object object) { return update_flag ? POSITION_NONE : POSITION_UNCHANGED; }

			@Override
			public int getCount() { return TYPES.length; }
		});

		String slide_toggle = getIntent().getStringExtra("slide_toggle");
		if ("history".equals(slide_toggle)) { slide_toggle = "sender"; }
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(slide_toggle)) { viewPager.setCurrentItem(i); }
		}
	}

	// MboxView (2) and AlrimHistory (4) may have read, deleted or starred notices: the pages, the
	// badges and the menu are built again, as TalkFrame does.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		update_flag = true;
		viewPager.getAdapter().notifyDataSetChanged();
		update_flag = false;
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlideMenu()).commit();
	}

	// AlrimInterface: the title bar's badges.
	@Override
	public TextView getAlrimTextView() { return tv_actionBar_alrim_count; }

	@Override
	public TextView getTalkCount() { return tv_actionBar_talk_count; }

	@Override
	public ImageView getNewBadge() { return iv_new_badge; }
}
