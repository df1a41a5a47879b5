package com.ralbevia.tmu.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ralbevia.tmu.R;

/**
 * Base of the framed screens (AlrimFrame, TalkFrame): a sliding menu behind, and in front the
 * title bar of base_frame above the screen's own content. The title bar is drawn as views of its
 * own, not in an action bar, and is there before the subclass sets its content.
 */
public class BaseFrame extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;
	private ViewGroup content;

	protected TextView tv_actionBar_talk_count;
	protected TextView tv_actionBar_alrim_count;
	protected ImageView iv_new_badge;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		slidingMenu = new SlidingMenu(this);
		View frame = getLayoutInflater().inflate(R.layout.base_frame, null);
		slidingMenu.setContent(frame);
		super.setContentView(slidingMenu);

		content = (ViewGroup) frame.findViewById(R.id.base_content);
		tv_actionBar_talk_count = (TextView) frame.findViewById(R.id.tv_actionBar_talk_count);
		tv_actionBar_alrim_count = (TextView) frame.findViewById(R.id.tv_actionBar_alrim_count);
		iv_new_badge = (ImageView) frame.findViewById(R.id.iv_new_badge);

		frame.findViewById(R.id.btn_title_menu).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { slidingMenu.toggle(); }
		});
	}

	/** The screen's own content goes below the title bar. */
	@Override
	public void setContentView(int layoutResID) {
		content.removeAllViews();
		getLayoutInflater().inflate(layoutResID, content, true);
	}

	public void setBehindContentView(int layoutResID) {
		slidingMenu.setMenu(layoutResID);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}
}
