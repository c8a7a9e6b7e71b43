/*
 * A screen with two buttons. One sends the trimmed phone number to getPassCode; the other sends it
 * with the trimmed code to bindPhone. Both requests use ApiService.apiManager as listener and
 * error listener. This activity registers on apiManager for API_PASSCODE and API_BIND in onCreate,
 * removes those observers in onDestroy, and receives the outcome through update.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.BaseBo;
import com.dorrevik.ng.common.ApiService;

import java.util.Observable;
import java.util.Observer;

/**
 * Binds a phone number to the signed-in user: the number gets a pass code, and the number with
 * that code is bound. A bind answered with statusCode 200 returns RESULT_OK.
 */
public class FActBandingPhone extends FActBase implements View.OnClickListener, Observer {
	private EditText etPhone;
	private EditText etCode;

	public static Intent createIntent() {
		return new Intent(DLApp.instance.getBaseContext(), FActBandingPhone.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration happens before any button listener is set, so no answer can arrive before
		// the observer is in place.
		ApiService.apiManager.addObserver(ApiType.API_PASSCODE, this);
		ApiService.apiManager.addObserver(ApiType.API_BIND, this);
		setContentView(getLayoutInflater().inflate(R.layout.act_banding_phone, null));
		displayTitle(R.string.bind_phone_title);
		displayHomeUp(true);
		etPhone = (EditText) findViewById(R.id.et_bind_phone);
		etCode = (EditText) findViewById(R.id.et_bind_code);
		findViewById(R.id.bt_bind_send_code).setOnClickListener(this);
		findViewById(R.id.bt_bind).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ApiDispatcher.clearObservers(new ApiType[]{ApiType.API_PASSCODE, ApiType.API_BIND});
	}

	@Override
	public void onClick(View v) {
		String phone = etPhone.getText().toString().trim();
		if (v.getId() == R.id.bt_bind_send_code) {
			ApiService.requestManager.getPassCode(phone, ApiService.apiManager, ApiService.apiManager);
		} else {
			ApiService.requestManager.bindPhone(phone, etCode.getText().toString().trim(),
					ApiService.apiManager, ApiService.apiManager);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof ApiDispatcher.ApiResponse) {
			ApiDispatcher.ApiResponse res = (ApiDispatcher.ApiResponse) data;
			// Both kinds of answer are cast to BaseBo. A pass-code answer, or a bind whose
			// statusCode is not 200, only shows its msg as a toast.
			BaseBo result = (BaseBo) res.data;
			if (res.requestType == ApiType.API_BIND && result.statusCode == 200) {
				setResult(RESULT_OK);
				finish();
			} else {
				DLApp.showToast(result.msg);
			}
		} else if (data instanceof ApiDispatcher.ApiError) {
			DLApp.showToastRes(R.string.response_error_1);
		}
	}
}
