/*
 * Runs the invitation screen: a ViewPager of TalkInviteFragment pages, two tab buttons kept in
 * step with it, and a close icon. Button clicks set the pager's item, and onPageSelected restyles
 * both tabs to mark the selected one. The "slide_toggle" intent extra chooses the starting page.
 * Unlike TalkFrame there is no sliding menu, so page changes touch only the tab row, and a
 * returning activity rebuilds the pages through update_flag without replacing any menu.
 */
package com.ralbevia.tmu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ralbevia.tmu.R;
import com.ralbevia.tmu.fragment.TalkInviteFragment;

import java.util.ArrayList;

/**
 * Shows two TalkInviteFragment pages, "addr" at index 0 and "campus" at index 1, and closes
 * through the close icon or with Back on a page's top level.
 */
@SuppressLint({"ResourceAsColor", "InlinedApi", "NewApi"})
public class TalkInvitation extends SherlockFragmentActivity
{
    private static final String TAG = "TalkInvitation";
    
    private ArrayList<SherlockFragment> mFragments;
    private ViewPagerAdapter pagerAdapter;
    private SherlockFragment primaryItem;

    private ViewPager viewPager;

    Activity activity = this;
    
	Context mContext = this;

	Button btn_addr;
	Button btn_campus;
	
	LinearLayout ll_addr;
	LinearLayout ll_campus;
	

	public void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
        
       
	    // Joins the static Commons.actList as TalkFrame does; nothing here removes it.
	    Commons.actList.add(activity);
	    setTheme(R.style.Theme_Sherlock_NoActionBar);
	    // requestWindowFeature has to run before setContentView, or Android throws once content is
	    // present.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    
	    
		setContentView(R.layout.talk_invite);
		
		ImageView iv_close = (ImageView) findViewById(R.id.talk_invite_iv_close);
		iv_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish() first, then overridePendingTransition sets the exit: no enter animation
				// (0) and mini_apps_edit_panel_hide_anim for this screen leaving; below Jelly Bean
				// (API 16) the default transition plays.
				finish();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	          		 overridePendingTransition(0, R.anim.mini_apps_edit_panel_hide_anim);
				
			}
		});
		
        // Index order, 0 "addr" and 1 "campus", matches the buttons, onPageSelected and getItem.
        mFragments = new ArrayList<SherlockFragment>();
        mFragments.add(TalkInviteFragment.newInstance("addr"));
        mFragments.add(TalkInviteFragment.newInstance("campus"));
        
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Set before the adapter and starting page, so a start on page 1 reaches onPageSelected; a
        // start on page 0 may not, as ViewPager reports only changes of item.
        viewPager.setOnPageChangeListener(onPageChangeListener); 
        
        btn_addr = (Button) findViewById(R.id.talk_btn_addr);
        btn_campus = (Button) findViewById(R.id.talk_btn_campus);
        
        ll_addr = (LinearLayout) findViewById(R.id.talk_line_addr);
        ll_campus = (LinearLayout) findViewById(R.id.talk_line_campus);
        
        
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
        
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mFragments);
        viewPager.setAdapter(pagerAdapter);
        
        Intent intent = getIntent();
    	
 
        // A missing extra means "addr". Only "campus" selects page 1; "talklist", which TalkFrame
        // accepts, and any other value open page 0.
        String slide_toggle = intent.getStringExtra("slide_toggle");
        if(slide_toggle == null) {
        	slide_toggle = "addr";
        }
        Log.d(TAG, "slide toggle : " + slide_toggle);
        
        if(slide_toggle.equals("campus")) {
        	viewPager.setCurrentItem(1);
        } else {
        	viewPager.setCurrentItem(0);
        }
    }
	 private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener()
     {
             // Only indexes 0 and 1 match; each re-applies equal tab widths, then restyles the tab
             // row, with no touch-mode or checkedMap handling.
             public void onPageSelected (int position)
             {
                     super.onPageSelected(position);
                     m_position= position;
                     switch(position)
                     {
                             case 0:
                                    TabPager(btn_addr,btn_campus);
                                    TabSetImage("addr");
                                    break;

                             case 1:
                            	    TabPager(btn_campus,btn_addr);
                                    TabSetImage("campus");
                                    
                                    break;
                     }
             }
     };
	 private int m_position=0;
	 
	 
	 // The named tab gets its non-dark icon, white text and a tab_bottom_line underline, the other
	 // its dark icon, tab_icon_color text and tab_bg underline; any other string changes nothing.
	 public void TabSetImage(String tab)
	 {
		 
		 if(tab.equals("addr")) 
		 {
			 btn_addr.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_add_group2, 0, 0);
			 btn_campus.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_address2_dark, 0, 0);
			 
			 btn_addr.setTextColor(getResources().getColor(R.color.white));
			 btn_campus.setTextColor(getResources().getColor(R.color.tab_icon_color));
			 
			 ll_addr.setBackgroundColor(getResources().getColor(R.color.tab_bottom_line));
			 ll_campus.setBackgroundColor(getResources().getColor(R.color.tab_bg));
		 }
		 else if(tab.equals("campus")) 
		 {
			 btn_addr.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_add_group2_dark, 0, 0);
			 btn_campus.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_address2, 0, 0);
			 
			 btn_addr.setTextColor(getResources().getColor(R.color.tab_icon_color));
			 btn_campus.setTextColor(getResources().getColor(R.color.white));
			 
			 ll_addr.setBackgroundColor(getResources().getColor(R.color.tab_bg));
			 ll_campus.setBackgroundColor(getResources().getColor(R.color.tab_bottom_line));
		 } 
	 }
	
	 
	 // Both buttons get MATCH_PARENT and weight 1.0, so in a horizontal LinearLayout parent each
	 // takes half the row, whatever the argument order.
	 public void TabPager(Button btn1, Button btn2)
	 {
		 TableLayout.LayoutParams p = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1.0f);
         btn1.setLayoutParams(p);
         btn2.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1.0f));
	 }
	 
	 // Set by onActivityResult and cleared by the first getItem call after that.
	 private Boolean update_flag = false;
	 private String mbox_type = "addr";
   	 public class ViewPagerAdapter extends FragmentStatePagerAdapter 
	 {
        /**
         * Fixed page count; getItem has a case for each index below it.
         */
        private int PAGES = 2;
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
        		// notifyDataSetChanged asks this for every live page before building any new one,
        		// so with the flag up both pages are reported POSITION_NONE, destroyed, and
        		// rebuilt through getItem.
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
        	// Lowering the flag on the first rebuild lets later page changes keep their fragments.
        	update_flag = false;
            switch (position)
            {
                    // A new TalkInviteFragment per call, keyed by the page's index.
                    case 0: return TalkInviteFragment.newInstance("addr");
                    case 1: return TalkInviteFragment.newInstance("campus");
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
  	    // Set before notifyDataSetChanged, which reads it straight away through getItemPosition.
  	    update_flag=true;
  	    pagerAdapter.notifyDataSetChanged();
  	    Log.d(TAG, "start Activity result request code : " + requestCode);
  	    Log.d(TAG, "start Activity result result code : " + resultCode);
  	 // Request code 2 moves to page 1.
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
  	
	
	// Back does nothing here itself: the shown page's key listener takes it (up a level, or at the
	// top, closes this screen).
	@Override
	public void onBackPressed() {}

		
	
}
