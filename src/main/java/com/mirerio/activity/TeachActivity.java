/*
 * Introductory screen that starts text-to-speech through Utils when created, then, when its button
 * is tapped, opens MipcaActivityCapture with no extras and finishes itself.
 */
package com.mirerio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mirerio.utils.Utils;
import com.landavan.authenverifysimple.R;

public class TeachActivity extends Activity {

	private Button btnExperience;//进入活体
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_test_layout);
		init();
		
		btnExperience = (Button) findViewById(R.id.btn_experience);
		btnExperience.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//进入体验界面
				Intent intent = new Intent(TeachActivity.this,MipcaActivityCapture.class);
				startActivity(intent);
				TeachActivity.this.finish();
			}
		});
	}
	private void init() {
		//开启tts
		Utils.getInstance().initTTS(getApplicationContext());
	}

}
