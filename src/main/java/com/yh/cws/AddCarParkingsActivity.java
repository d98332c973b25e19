/*
 * A screen offering three ways to add a parking space, where each of three tappable layouts opens
 * a different activity. onCreate sets the layout, and then init sets the header title, calls the
 * inherited initHead and attaches one shared click listener to all three layouts. The listener
 * chooses the target activity from the id of the tapped view.
 */
package com.yh.cws;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AddCarParkingsActivity extends BaseActivity {
	RelativeLayout rl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_car_parkings);
		init();
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each case reuses the inherited intent field, and a view id outside the three cases
			// is ignored.
			switch (v.getId()) {
			case R.id.addCarParkings_haveCarParkings:
				intent = new Intent(getApplicationContext(),
						AddMyCarParkingActivity.class);
				startActivity(intent);
				break;
			case R.id.addCarParkings_leaseCarParking:
				intent = new Intent(getApplicationContext(),
						SearchCarParkingActivity.class);
				startActivity(intent);
				break;
			case R.id.addCarParkings_shake:
				intent = new Intent(getApplicationContext(), ShakeActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	private void init() {
		initTitle("添加车位");
		initHead();
		initControls();
	}

	private void initTitle(String title) {
		tv = (TextView) findViewById(R.id.head_title);
		tv.setText(title);
	}
	
	/**
	 * rl is reassigned for each layout, so once init has run it refers only to the shake entry.
	 */
	private void initControls() {
		rl = (RelativeLayout) findViewById(R.id.addCarParkings_haveCarParkings);
		rl.setOnClickListener(listener);
		rl = (RelativeLayout) findViewById(R.id.addCarParkings_leaseCarParking);
		rl.setOnClickListener(listener);
		rl = (RelativeLayout) findViewById(R.id.addCarParkings_shake);
		rl.setOnClickListener(listener);
	}
}
