/*
 * Builds the SD card screen in BaseActivity's order: first the layout, then the title, the back
 * icon and the fragment for the passed device, and finally a back click that closes the screen.
 */
package com.velleno.szw.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.fragment.DeviceCGISDCardFragment;

/**
 * Hosts the SD card screen (DeviceCGISDCardFragment) of the device at the list position given
 * as the extra POSITION.
 */
public class DeviceSDCardActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra key for the device's index in FList; DeviceFragment sets it from the tapped
	 * row.
	 */
	public static final String POSITION = "position";

	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_sdcard);
	}

	@Override
	public void setUpView() {
		((TextView) findViewById(R.id.tv_top_title)).setText(getString(R.string.sdcard));
		findViewById(R.id.iv_left_back).setBackgroundResource(R.drawable.top_back_left_selector);
		DeviceCGISDCardFragment fragment = new DeviceCGISDCardFragment();
		// A missing extra falls back to 0, the first device.
		fragment.setPosition(getIntent().getIntExtra(POSITION, 0));
		// Uses replace rather than add, so only one fragment sits in the container.
		getSupportFragmentManager().beginTransaction().replace(R.id.sdcard_container, fragment).commit();
	}

	@Override
	public void setUpListeners() {
		findViewById(R.id.iv_left_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
