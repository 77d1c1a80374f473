/*
 * Picking a photo opens a content chooser whose result is copied into the cache and previewed.
 * Submitting runs the password checks only when a password change is meant, then starts the
 * service with old password, new password and image path as string extras. Blank fields are still
 * sent as empty strings.
 */
package com.melsarel.hk.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.melsarel.hk.R;
import com.melsarel.hk.service.ChangeProfileService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Profile setting: a new profile photo and/or a password change. Checks the fields, then hands them to
 * ChangeProfileService and closes.
 */
public class ProfileSettingActivity extends ActionBarActivity {
	private static final int SELECT_IMAGE = 1;

	EditText old_passwd;
	EditText passwd;
	EditText re_passwd;
	ImageView profile_image;
	/**
	 * Empty until a picture has been copied; whether it is empty decides if submit demands a
	 * password.
	 */
	String image_path = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_setting);

		old_passwd = (EditText) findViewById(R.id.old_passwd);
		passwd = (EditText) findViewById(R.id.passwd);
		re_passwd = (EditText) findViewById(R.id.re_passwd);
		profile_image = (ImageView) findViewById(R.id.profile_image);

		profile_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, SELECT_IMAGE);
			}
		});

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldText = old_passwd.getText().toString();
				String newText = passwd.getText().toString();
				// A password change is assumed when a new password is typed or no picture was
				// chosen. With a photo picked and the new password blank, the checks are skipped
				// and the service gets empty passwords plus the path; with nothing picked or
				// typed, the passwd_null toast shows.
				boolean changePasswd = newText.length() > 0 || image_path.length() == 0;
				if (changePasswd && (oldText.length() == 0 || newText.length() == 0)) {
					Toast.makeText(ProfileSettingActivity.this, getText(R.string.passwd_null), Toast.LENGTH_SHORT).show();
				} else if (changePasswd && (newText.length() < 8 || newText.length() > 20)) {
					Toast.makeText(ProfileSettingActivity.this, getText(R.string.passwd_length_error), Toast.LENGTH_SHORT).show();
				} else if (changePasswd && !newText.equals(re_passwd.getText().toString())) {
					Toast.makeText(ProfileSettingActivity.this, getText(R.string.reenter_passwd), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(ProfileSettingActivity.this, ChangeProfileService.class);
					intent.putExtra("OLD_PASSWD", oldText);
					intent.putExtra("NEW_PASSWD", newText);
					intent.putExtra("IMAGE_PATH", image_path);
					startService(intent);
					// The activity closes right after starting the service, so it shows no outcome
					// of the change.
					finish();
				}
			}
		});
	}

	/** The chosen picture is copied into the cache, where the service reads it. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// Always the same file name, so a later pick overwrites the earlier copy.
			File file = new File(getCacheDir(), "profile.jpg");
			// Both streams are closed even when the copy throws; on a failure image_path keeps its
			// previous value and the preview does not change.
			try (InputStream in = getContentResolver().openInputStream(data.getData());
					OutputStream out = new FileOutputStream(file)) {
				UploadActivity.copyStream(in, out);
				image_path = file.getPath();
				profile_image.setImageURI(Uri.fromFile(file));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
