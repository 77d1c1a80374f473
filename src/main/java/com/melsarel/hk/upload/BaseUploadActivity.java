/*
 * Shared base for upload form activities: it collects photos, validates text fields and offers
 * navigation and geocoding helpers. Photo intake is a chain of activity results.
 * startSelectPhotoIntent asks for an image, and onActivityResult resolves its Uri to a file path
 * with getPath. CropPic then copies that file and opens CropImage on the copy, and the cropped
 * path that comes back is added to upload_img_list, which the photo pager shows. Subclasses set
 * Uploaded once the list has been queued, so onDestroy leaves the files for the upload service.
 */
package com.melsarel.hk.upload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.melsarel.hk.R;
import com.melsarel.hk.activity.BasicActivity;
import com.melsarel.hk.adapter.UploadPhotoAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseUploadActivity extends BasicActivity
{

	/**
	 * Request codes that let onActivityResult tell the image picker's result from the cropper's.
	 */
	static final int SelectImageID = 160;
	static final int CropImageID = 153;
	static final int PickAddress = 161;

	private static final String TAG = BaseUploadActivity.class.getSimpleName();
	/**
	 * Passed to UploadPhotoAdapter in initialLayout, so a subclass must set it before calling
	 * super.initialLayout; UploadJobActivity sets 3.
	 */
	public int photoNumber = 1;
	public int switchType;
	EditText location;
	ViewPager banner;
	CirclePageIndicator indicator;
	LayoutInflater inflater;
	Context context;
	UploadPhotoAdapter adapter;
	List<String> upload_img_list;
	boolean Uploaded = false;

	Double Lat;
	Double Lng;
	String address;
	public int classType;

	protected void initialLayout()
	{
		setupDrawerMenu();
		upload_img_list = new ArrayList<String>();
		banner = (ViewPager) findViewById(R.id.banner);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// context is read here, so subclasses assign it before initialLayout. The adapter receives
		// the same list object that onActivityResult later appends to before calling
		// notifyDataSetChanged.
		adapter = new UploadPhotoAdapter(context, upload_img_list, photoNumber);
		banner.setAdapter(adapter);
		indicator.setViewPager(banner);
	}

	@Override
	public void onDestroy()
	{
		// Unless the form was queued, each cropped copy in upload_img_list is deleted. After a
		// submit the files are kept, because UpLoadService reads them and deletes them once the
		// item is sent.
		if (!Uploaded)
		{
			for (String path : upload_img_list)
			{
				File newFile = new File(path);
				try
				{
					newFile.delete();
				}
				catch (Exception e)
				{

				}
			}
		}
		super.onDestroy();
	}

	public boolean checkNull(EditText view)
	{
		// Returns true and sets the error text when the field is empty or not visible; only a
		// visible field with text returns false.
		if (view.getVisibility() == View.VISIBLE)
		{
			String text = view.getText().toString();
			if (!TextUtils.isEmpty(text))
			{
				return false;
			}
		}
		view.setError(getText(R.string.edittext_null));
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "RESULT : " + resultCode + "  " + RESULT_OK);
		if (resultCode == RESULT_OK)
		{
			Log.d(TAG, "RESULT_OK : " + resultCode + "  " + RESULT_OK);
			Log.d(TAG, "RESULT_OK : " + requestCode + "  " + CropImageID);
			Log.d(TAG, "SelectImageID : " + requestCode + "  " + SelectImageID);
			// Second step of the chain: the cropper returns the path of the cropped copy, which is
			// added only if non-empty.
			if (requestCode == CropImageID)
			{
				String path = data.getStringExtra(CropImage.IMAGE_PATH);
				Log.d(TAG, "RESULT_OK : path  " + path + "  ");
				if (path != null && path.length() > 0)
				{
					upload_img_list.add(path);
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			// First step: the picked image's Uri is turned into a file path and, if one is found,
			// sent on to cropping.
			if (requestCode == SelectImageID)
			{
				Uri selectedImageUri = data.getData();
				Log.d(TAG, "RESULT_OK : selectedImageUri  " + selectedImageUri + "  ");
				String photo_path = getPath(selectedImageUri);
				Log.d(TAG, "RESULT_OK : photo_path  " + photo_path + "  ");
				if (photo_path != null)
				{
					CropPic(photo_path);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	public String getPath(Uri uri)
	{
		String filePath = null;

		if (uri == null)
		{
			return filePath;
		}
		// uri.getPath() stays the result when the media query gives no cursor or no row.
		filePath = uri.getPath();
		Log.d(TAG, "Path uri : " + filePath + ";");

		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null)
		{
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
			{
				filePath = cursor.getString(column_index);
			}
		}

		Log.d(TAG, "Path cursor : " + filePath + ";");

		// Fall back to the document id when the content query gave no path
		if (filePath == null || filePath.length() == 0)
		{
			// A document id of the form image:42 yields 42 after the colon, which is used as the
			// MediaStore _ID in the query below.
			String wholeID = DocumentsContract.getDocumentId(uri);

			// Split at colon, use second item in the array
			String id = wholeID.split(":")[1];
			String[] column = { MediaStore.Images.Media.DATA };
			// where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";
			Cursor ncursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);
			int columnIndex = ncursor.getColumnIndex(column[0]);
			if (ncursor.moveToFirst())
			{
				filePath = ncursor.getString(columnIndex);
			}
			ncursor.close();
		}
		Log.d(TAG, "Path ncursor : " + filePath + ";");

		return filePath;
	}

	public void startSelectPhotoIntent()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, SelectImageID);
	}

	private void CropPic(String filePath)
	{
		// Takes the last path segment, e.g. a.jpg from /sdcard/DCIM/a.jpg, and creates a directory
		// of that name at the external storage root to hold the copy.
		String[] splite = filePath.split("/");
		String file_name = splite[splite.length - 1];

		String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + file_name;
		new File(CACHE_DIR).mkdirs();

		File cacheDir = null;
		try
		{
			cacheDir = new File(CACHE_DIR);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		File mFileTemp = null;
		try
		{
			// The copy is named from a yyyyMMdd_HHmmss timestamp plus the suffix createTempFile
			// adds, so repeat picks of the same photo get separate files.
			mFileTemp = File.createTempFile(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), ".jpg", cacheDir);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		try
		{
			InputStream inputStream = getContentResolver().openInputStream(Uri.fromFile(new File(filePath)));
			FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
			copyStream(inputStream, fileOutputStream);
			fileOutputStream.close();
			inputStream.close();
			startCropImage(mFileTemp);
		}
		catch (Exception e)
		{
			Log.e("CopyFile", "Error while creating temp file", e);
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. Neither stream is closed here, so the caller
	 * closes both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[1024];

		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1)
		{
			output.write(buffer, 0, bytesRead);
		}
	}

	private void startCropImage(File temp)
	{
		if (temp != null)
		{
			Intent intent = new Intent(this, CropImage.class);
			intent.putExtra(CropImage.IMAGE_PATH, temp.getPath());
			intent.putExtra(CropImage.SCALE, true);

			int aspect_x = 360;
			int aspect_y = 180;

			intent.putExtra("aspectX", aspect_x);
			intent.putExtra("aspectY", aspect_y);

			startActivityForResult(intent, CropImageID);
		}
	}

	protected void switchFragment(int title_id)
	{
		backToMain(BaseUploadActivity.this, title_id);
	}

	@Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view, int position, long id)
	{
		// Closes the drawer before leaving, then returns to the main screen with the title id at
		// the tapped position.
		mDrawerLayout.closeDrawer(menu_drawer);
		switchFragment(menu_title_id[position]);
	}

	public Address getLocationFromAddress(String strAddress)
	{
		Geocoder geocoder = new Geocoder(this);
		List<Address> address;
		Address location = null;

		try
		{
			// At most five matches are requested and only the first is used; an empty list makes
			// get(0) throw, which the catch turns into null.
			address = geocoder.getFromLocationName(strAddress, 5);
			if (address == null)
			{
				return null;
			}
			location = address.get(0);
			location.getLatitude();
			location.getLongitude();
		}
		catch (Exception ex)
		{
			location = null;
		}

		return location;
	}
}
