package com.ralbevia.tmu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.ralbevia.tmu.R;

/*
 * <li>관련 페이지 : 사용자 프로필 (주소록, 캠퍼스, 검색 목록에서 사용자를 누르면 열림)</li>
 * <li>extras : usr_id, name</li>
 */
public class Profile extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile);

		Intent intent = getIntent();
		((TextView) findViewById(R.id.tv_profile_name)).setText(intent.getStringExtra("name"));
		((TextView) findViewById(R.id.tv_profile_usr_id)).setText(intent.getStringExtra("usr_id"));
	}
}
