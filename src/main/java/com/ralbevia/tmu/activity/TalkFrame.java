/*
 * Runs a three-page talk screen: a ViewPager of TalkFragment pages keyed "addr", "campus" and
 * "talklist", a row of three tab buttons above it, and a left SlidingMenu whose behind view holds
 * a SlideMenu fragment. Tab clicks move the pager, and each page selection comes back through
 * onPageSelected, which restyles the tabs and changes how the sliding menu reacts to touch. The
 * intent extra "slide_toggle" picks the first page shown. When an activity started from here
 * returns, onActivityResult raises update_flag so the adapter drops and recreates its live pages,
 * and request codes 2 and 3 then jump to pages 1 and 2.
 */
package com.ralbevia.tmu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ralbevia.tmu.R;
import com.ralbevia.tmu.fragment.SlideMenu;
import com.ralbevia.tmu.fragment.TalkFragment;
import com.ralbevia.tmu.neoInterface.TalkInterface;

import java.util.ArrayList;

@SuppressLint({"ResourceAsColor", "InlinedApi", "NewApi"})
public class TalkFrame extends BaseFrame implements TalkInterface
{
    // Tag for every Log.d call in this class, including those inside the adapter.
    private static final String TAG = "TALK_FRAME";
    
    private ArrayList<SherlockFragment> mFragments;
    private ViewPagerAdapter pagerAdapter;
    private SlidingMenu sm;
    private SherlockFragment primaryItem;

    private ViewPager viewPager;
    Commons cm = new Commons();
    // Same object as this; it is what onCreate adds to the shared Commons.actList.
    Activity activity = this;
    
	Context mContext = this;

	Button btn_addr;
	Button btn_campus;
	Button btn_talklist;
	
	TextView tv_talk_count;
	
	LinearLayout ll_addr;
	LinearLayout ll_campus;
	LinearLayout ll_talklist;

	// Every findViewById from the pager onward depends on talk_frame having been inflated by the
	// setContentView call that comes before it.
	public void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
        
       
	    // Adds this activity to the static Commons.actList, which other screens share; nothing in
	    // this class takes it out again.
	    Commons.actList.add(activity);
		
		// Empties the static Commons.checkedMap on each creation, so entries put there earlier by
		// any screen do not reach these pages; it is cleared again before opening preferences and
		// on each selection of the talklist page.
		Commons.checkedMap.clear();	
		// tv_actionBar_talk_count is inherited from BaseFrame and hidden on this screen; callers
		// reach a count through getTalkTextView, which hands out tv_talk_count from talk_frame
		// instead.
		tv_actionBar_talk_count.setVisibility(View.GONE);
		
		
		Button btn_alrim = (Button) super.findViewById(R.id.btn_title_alrim);
		btn_alrim.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_alrim2));
		
		Button btn_talk = (Button) super.findViewById(R.id.btn_title_talk);
		btn_talk.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_campus2_o));
		
		TextView tv_title = (TextView) super.findViewById(R.id.tv_title_name);
		tv_title.setText(getString(R.string.talk));
		
		btn_alrim.setOnClickListener(new View.OnClickListener() 
		{
		     public void onClick(View v) 
		     {
		    	 // Request code 0 matches no case in onActivityResult, and finish() right after
		    	 // removes this screen, so AlrimFrame takes its place rather than stacking on it.
		    	 Intent intent = new Intent(getApplicationContext(),AlrimFrame.class); 
		    	 startActivityForResult(intent, 0); 
		    	 finish();
		     }
		});
		
		Button btn_pref = (Button) super.findViewById(R.id.btn_title_pref);
		btn_pref.setOnClickListener(new View.OnClickListener() 
		{
		     public void onClick(View v) 
		     { 
		    	// Unlike the alrim button, this keeps the activity alive, so returning from
		    	// Preference runs onActivityResult, which rebuilds the pages and the menu but, for
		    	// code 0, stays on the current page.
		    	Intent intent = new Intent(getApplicationContext(),Preference.class); 
		    	Commons.checkedMap.clear();
		    	startActivityForResult(intent, 0); 
		     }
		});

		// replace rather than add, so this call and the later ones in the opened listener and
		// onActivityResult each leave a single SlideMenu in menu_frame.
		setBehindContentView(R.layout.slide_menu);
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.menu_frame, new SlideMenu())
		.commit();
		
		setContentView(R.layout.talk_frame);
 
		sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);   
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// Full-screen touch matches the starting page 0; onPageSelected switches to margin mode on
		// pages 1 and 2, so there the menu opens only from the screen edge and other horizontal
		// swipes go to the pager.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// Rebuild the menu each time it opens so its content is current
		sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() 
		{
			public void onOpened() 
			{	
				getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame, new SlideMenu())
				.commit();
			}
		});

		

        // Index order here, 0 "addr", 1 "campus", 2 "talklist", is the same order the tab buttons,
        // onPageSelected and getItem use.
        mFragments = new ArrayList<SherlockFragment>();
        mFragments.add(TalkFragment.newInstance("addr"));
        mFragments.add(TalkFragment.newInstance("campus"));
        mFragments.add(TalkFragment.newInstance("talklist"));
        
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Registered before the adapter and starting page are set, so a start on page 1 or 2
        // reaches onPageSelected and styles the tabs; ViewPager reports only changes of item, so a
        // start on page 0 may not call it.
        viewPager.setOnPageChangeListener(onPageChangeListener); 
        
        btn_addr = (Button) findViewById(R.id.talk_btn_addr);
        btn_campus = (Button) findViewById(R.id.talk_btn_campus);
        btn_talklist = (Button) findViewById(R.id.talk_btn_talklist);
        
        tv_talk_count = (TextView) findViewById(R.id.tv_talk_count);
        
        ll_addr = (LinearLayout) findViewById(R.id.talk_line_addr);
        ll_campus = (LinearLayout) findViewById(R.id.talk_line_campus);
        ll_talklist = (LinearLayout) findViewById(R.id.talk_line_talklist);
        
        btn_addr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
        btn_campus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});
        btn_talklist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(2);
			}
		});
        
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mFragments);
        viewPager.setAdapter(pagerAdapter);
        
        Intent intent = getIntent();
    	
 
        // A missing extra falls back to "addr". For example "campus" opens page 1, "talklist" page
        // 2, and any other value, including "addr", page 0.
        String slide_toggle = intent.getStringExtra("slide_toggle");
        if(slide_toggle == null) {
        	slide_toggle = "addr";
        }
        Log.d(TAG, "slide toggle : " + slide_toggle);
        
        if(slide_toggle.equals("campus")) {
        	viewPager.setCurrentItem(1);
        } else if (slide_toggle.equals("talklist")) {
        	viewPager.setCurrentItem(2);
        } else {
        	viewPager.setCurrentItem(0);
        }
    }
	 // For each selected index it sets the menu's touch mode, re-applies equal tab widths and
	 // restyles the tab row; an index outside 0..2 matches no case and changes nothing.
	 private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener()
     {
             public void onPageSelected (int position)
             {
                     super.onPageSelected(position);
                     m_position= position;
                     switch(position)
                     {
                             case 0:
                            	 	sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                                    TabPager(btn_addr,btn_campus,btn_talklist);
                                    TabSetImage("addr");
                                    break;

                             case 1:
                            	 	sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                                    TabPager(btn_campus,btn_addr,btn_talklist);
                                    TabSetImage("campus");
                                    
                                    break;

                             case 2:
                            	    sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                                    TabPager(btn_talklist,btn_addr,btn_campus);
                                    TabSetImage("talklist");
                                    
                                    // Each arrival on the talklist page empties the shared
                                    // Commons.checkedMap.
                                    Commons.checkedMap.clear();
                                    break;


                     }
             }
     };
	 private int m_position=0;
	 
	 // The tab named by tab gets its non-dark icon, white text and a tab_bottom_line colored
	 // underline; the other two get their dark icon, tab_icon_color text and tab_bg underline. A
	 // string other than the three keys leaves every tab as it was.
	 public void TabSetImage(String tab)
	 {
		 if(tab.equals("addr")) 
		 {
			 btn_addr.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_add_group2, 0, 0);
			 btn_campus.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_address2_dark, 0, 0);
			 btn_talklist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_add_talk2_dark, 0, 0);
			 
			 btn_addr.setTextColor(getResources().getColor(R.color.white));
			 btn_campus.setTextColor(getResources().getColor(R.color.tab_icon_color));
			 btn_talklist.setTextColor(getResources().getColor(R.color.tab_icon_color));
			 
			 ll_addr.setBackgroundColor(getResources().getColor(R.color.tab_bottom_line));
			 ll_campus.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			 ll_talklist.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			 
		 }
		 else if(tab.equals("campus")) 
		 {
			 btn_addr.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_add_group2_dark, 0, 0);
			 btn_campus.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_address2, 0, 0);
			 btn_talklist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_add_talk2_dark, 0, 0);
			 
			 btn_addr.setTextColor(getResources().getColor(R.color.tab_icon_color));
			 btn_campus.setTextColor(getResources().getColor(R.color.white));
			 btn_talklist.setTextColor(getResources().getColor(R.color.tab_icon_color));
			 
			 ll_addr.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			 ll_campus.setBackgroundColor(getResources().getColor(R.color.tab_bottom_line));
			 ll_talklist.setBackgroundColor(getResources().getColor(R.color.tab_bg));
		 }
		 else if(tab.equals("talklist")) 
		 {
			 btn_addr.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_add_group2_dark, 0, 0);
			 btn_campus.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_address2_dark, 0, 0);
			 btn_talklist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_add_talk2, 0, 0);
			 
			 btn_addr.setTextColor(getResources().getColor(R.color.tab_icon_color));
			 btn_campus.setTextColor(getResources().getColor(R.color.tab_icon_color));
			 btn_talklist.setTextColor(getResources().getColor(R.color.white));
			 
			 ll_addr.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			 ll_campus.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			 ll_talklist.setBackgroundColor(getResources().getColor(R.color.tab_bottom_line));
		 }  
	 }
	
	 
	 // Each button gets MATCH_PARENT size and weight 1.0, so the argument order does not change
	 // the result; in a horizontal LinearLayout parent the three share the row equally, a third
	 // each.
	 public void TabPager(Button btn1, Button btn2, Button btn3)
	 {
		 TableLayout.LayoutParams p = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1.0f);
         btn1.setLayoutParams(p);
         btn2.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1.0f));
         btn3.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1.0f));
	 }
	 
	 // Raised by onActivityResult and lowered by getItem; while it is true, getItemPosition
	 // reports every page as gone.
	 private Boolean update_flag = false;
	 private String mbox_type = "addr";
   	 // FragmentStatePagerAdapter saves and destroys the fragments of pages out of view and calls
   	 // getItem again when it needs one back.
   	 public class ViewPagerAdapter extends FragmentStatePagerAdapter 
	 {
        private int PAGES = 3;
        private ArrayList<SherlockFragment> fragments;
        public ViewPagerAdapter(FragmentManager fm, ArrayList<SherlockFragment> fragments) 
        {
                super(fm);
                this.fragments = fragments;
        }
        // After an activity result, report every page as gone so the fragments are recreated
        @Override
        public int getItemPosition(Object object) 
        {    
        		// ViewPager's notifyDataSetChanged asks this for every live page before building
        		// any replacement, so all of them see the flag still true: with three live pages,
        		// three POSITION_NONE answers, three pages destroyed, then getItem rebuilds them.
        		Log.d(TAG,"update flag ------ >"+String.valueOf(update_flag));
		        if(update_flag){
		        	return POSITION_NONE;
		        }else {
		        	return super.getItemPosition(object);
		        }
	    }                

        @Override
        public SherlockFragment getItem(int position) 
        { 
        	// The first rebuilt page lowers the flag, so later moves between pages keep their
        	// fragments again.
        	update_flag = false;
            switch (position)
            {
                    // Each call builds a new TalkFragment for that index; positions outside 0..2
                    // fall through to the null below.
                    case 0: return TalkFragment.newInstance("addr");
                    case 1: return TalkFragment.newInstance("campus");
                    case 2: return TalkFragment.newInstance("talklist");
            }
            return null;
        }
        
        @Override
        public int getCount() { return PAGES; }
	}
   	 
  	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  	{ 
  	    super.onActivityResult(requestCode, resultCode, data); 
  	    // Must be set before notifyDataSetChanged, which consults getItemPosition straight away.
  	    update_flag=true;
  	    pagerAdapter.notifyDataSetChanged();
  	    Log.d(TAG, "start Activity result request code : " + requestCode);
  	    Log.d(TAG, "start Activity result result code : " + resultCode);
  	    
  	  // Swaps in a fresh SlideMenu here too, not only when the menu is opened.
  	  getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlideMenu()).commit();
  	 // Request code 2 moves to page 1 and 3 to page 2; any other code, such as the 0 used by the
  	 // preference button, keeps the current page.
  	 switch (requestCode)
     {
             case 2:
                     viewPager.setCurrentItem(1);
                     break;
             case 3:
                     viewPager.setCurrentItem(2);
                     break;
     }

  	}

	@Override
	public TextView getTalkTextView() { return tv_talk_count; }

	@Override
	public ImageView getNewBadge() {
		// iv_new_badge and tv_actionBar_alrim_count come from BaseFrame; this class only hands
		// them out through TalkInterface.
		return iv_new_badge;
	}

	@Override
	public TextView getAlrimCount() {
		
		return tv_actionBar_alrim_count;
	}
	
	// Back does nothing here itself: the shown page's key listener takes it (up a level, or pressed
	// twice at the top, closes the app).
	@Override
	public void onBackPressed() {}

		
	
}
