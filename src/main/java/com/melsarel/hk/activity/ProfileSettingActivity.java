package com.melsarel.hk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melsarel.hk.R;
import com.melsarel.hk.service.ChangeProfileService;

/**
 * Password change: checks the fields, then hands them to ChangeProfileService and closes.
 */
public class ProfileSettingActivity extends ActionBarActivity {

	EditText old_passwd;
	EditText passwd;
	EditText re_passwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_setting);

		old_passwd = (EditText) findViewById(R.id.old_passwd);
		passwd = (EditText) findViewById(R.id.passwd);
		re_passwd = (EditText) findViewById(R.id.re_passwd);

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldText = old_passwd.getText().toString();
				String newText = passwd.getText().toString();
				if (oldText.length() == 0 || newText.length() == 0) {
					Toast.makeText(ProfileSettingActivity.this, getText(R.string.passwd_null), Toast.LENGTH_SHORT).show();
				} else if (newText.length() < 8 || newText.length() > 20) {
					Toast.makeText(ProfileSettingActivity.this, getText(R.string.passwd_length_error), Toast.LENGTH_SHORT).show();
				} else if (!newText.equals(re_passwd.getText().toString())) {
					Toast.makeText(ProfileSettingActivity.this, getText(R.string.reenter_passwd), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(ProfileSettingActivity.this, ChangeProfileService.class);
					intent.putExtra("OLD_PASSWD", oldText);
					intent.putExtra("NEW_PASSWD", newText);
					intent.putExtra("IMAGE_PATH", "");
					startService(intent);
					finish();
				}
			}
		});
	}
}
