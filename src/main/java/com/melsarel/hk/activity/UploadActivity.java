/*
 * Collects one user-submitted entry through a single form, queues it with its photos for
 * background upload, and closes. The "TypeName" extra picks the form mode (2, 5, 8 or 9):
 * setupValues shows or hides rows to match, and the type spinner's listener can reshape the form
 * again and change classType and item_type. Photos go through a chain of activity results: the
 * picked content URI is resolved to a file path, copied into a temp file, cropped, and the cropped
 * path is added to upload_img_list, which the banner adapter shows. On submit, SubmitOnClick
 * checks the visible fields and builds a model object for classType. It serializes that object
 * with Gson, stores it in UploadDB with the image paths, and starts UpLoadService.
 */
package com.melsarel.hk.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.R;
import com.melsarel.hk.adapter.UploadPhotoAdapter;
import com.melsarel.hk.database.UploadDB;
import com.melsarel.hk.model.DrivingGuide;
import com.melsarel.hk.model.PolicePlaceItem;
import com.melsarel.hk.model.ShopItem;
import com.melsarel.hk.service.UpLoadService;
import com.viewpagerindicator.CirclePageIndicator;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UploadActivity extends BasicActivity{
	
	private static String TAG = "UploadActivity";
	
	/**
	 * Request codes that onActivityResult uses to tell apart the three results this screen starts:
	 * crop, gallery pick and map address pick; they must stay distinct.
	 */
	private static final int CropImageID = 153;
	private static final int SelectImageID = 160;
	private static final int PickAddress = 161;
		
	/**
	 * Taken from the "PhotoNo" extra (-1 when absent) and only passed on to UploadPhotoAdapter.
	 */
	public int photoNumber;
	Context context;
	LayoutInflater inflater;
	
	ViewPager banner;
	UploadPhotoAdapter adapter;
	CirclePageIndicator indicator;
	
	LinearLayout name_ll, location_ll, phone_ll, text_content_ll, scare_ll, car_flow_ll, difficult_ll, 
	working_hr_ll, contact_name_ll, contact_phone_ll, contact_email_ll, website_ll, facebk_ll, type_ll, area_ll, view_ll;
	FrameLayout contact_border;
	
	EditText name;
	EditText location;
	EditText phone;
	EditText text_content;
	EditText working_hr;
	EditText contact_name;
	EditText contact_phone;
	EditText contact_email;
	EditText website;
	EditText facebk;
	RatingBar scare;
	RatingBar viewrate;
	RatingBar car_flow;
	RatingBar difficult;
	Button submit;
	ImageButton location_btn;
	String address;
	/**
	 * Stay null until the map picker returns or submit geocodes the address text; submit tests Lat
	 * for null to decide whether geocoding is needed.
	 */
	Double Lat, Lng;
	/**
	 * classType starts equal to switchType and decides which branch SubmitOnClick runs; the type
	 * spinner listener can move it, for example from 2 to 5. item_type is the subtype code the
	 * listener sets and stays 0 until a matching label is selected.
	 */
	int classType, item_type;
	TextView name_text, location_text, phone_text, text_content_text, working_hr_text, police_text;
	
	public int switchType;
	HashMap<String, Integer> shopCategoryList;
    Spinner type, area;
    List<String> areaList, typeList;
    ArrayAdapter typeAdapter, areaAdapter;
    
    /**
     * File paths of cropped images, in the order the crops finished; the same list object is
     * shared with the banner adapter and handed to UploadDB.
     */
    List<String> upload_img_list;
    
    String uploadType;
    
    /**
     * Set only after a successful submit; while false, onDestroy deletes every cropped file in
     * upload_img_list.
     */
    boolean Uploaded = false;
    
    @Override
    public void onDestroy(){
    	// Discard the cropped images when the form was left without submitting
    	if(!Uploaded){
    		for(String path : upload_img_list){
        		File file = new File(path);
        		try {
        			// File.delete reports failure by returning false rather than throwing, so a
        			// file that cannot be removed is left behind without notice.
        			file.delete();
        		} catch (Exception e) {}
        	}
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		
		context = this;
		inflater = getLayoutInflater();
		
		Intent intent = getIntent();
		switchType = intent.getIntExtra("TypeName", -1);
		photoNumber = intent.getIntExtra("PhotoNo", -1);
		// Unchecked cast of a serialized map from shop category label to numeric id; it is null
		// when the caller did not supply it, and shop submissions look ids up in it.
		shopCategoryList = (HashMap<String, Integer>) intent.getSerializableExtra("ShopCategoryList");
		typeList = intent.getStringArrayListExtra("ShopCategoryStringList");
		
		initialLayout();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no focused view yet, the name field's window token is used so the keyboard is
		// hidden as the screen opens.
		View v = getCurrentFocus(); 
		if(v == null)
		    v = name;

		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		setupValues();
	}

	/**
	 * Only binds views from activity_upload; it changes no visibility. Any id missing from the
	 * layout leaves its field null for setupValues to dereference.
	 */
	private void initialLayout() {
		setupDrawerMenu();
		
		banner = (ViewPager) findViewById(R.id.banner);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		
		name_ll = (LinearLayout) findViewById(R.id.name_ll);
		location_ll = (LinearLayout) findViewById(R.id.location_ll);
		scare_ll = (LinearLayout) findViewById(R.id.scare_ll);
		view_ll = (LinearLayout) findViewById(R.id.view_ll);
		car_flow_ll = (LinearLayout) findViewById(R.id.car_flow_ll);
		difficult_ll = (LinearLayout) findViewById(R.id.difficult_ll);
		phone_ll = (LinearLayout) findViewById(R.id.phone_ll);
		text_content_ll = (LinearLayout) findViewById(R.id.text_content_ll);
		working_hr_ll = (LinearLayout) findViewById(R.id.working_hr_ll);
		contact_name_ll = (LinearLayout) findViewById(R.id.contact_name_ll);
		contact_phone_ll = (LinearLayout) findViewById(R.id.contact_phone_ll);
		contact_email_ll = (LinearLayout) findViewById(R.id.contact_email_ll);
		website_ll = (LinearLayout) findViewById(R.id.website_ll);
		facebk_ll = (LinearLayout) findViewById(R.id.facebk_ll);
		contact_border = (FrameLayout) findViewById(R.id.contact_border);
		type = (Spinner) findViewById(R.id.type);
		area = (Spinner) findViewById(R.id.area);
		
		name = (EditText) findViewById(R.id.name);
		name.setSelected(false);
		location = (EditText) findViewById(R.id.location);
		location.setSelected(false);
		phone = (EditText) findViewById(R.id.phone);
		phone.setSelected(false);
		text_content = (EditText) findViewById(R.id.text_content);
		text_content.setSelected(false);
		working_hr = (EditText) findViewById(R.id.working_hr);
		working_hr.setSelected(false);
		contact_name = (EditText) findViewById(R.id.contact_name);
		contact_name.setSelected(false);
		contact_phone = (EditText) findViewById(R.id.contact_phone);
		contact_phone.setSelected(false);
		contact_email = (EditText) findViewById(R.id.contact_email);
		contact_email.setSelected(false);
		website = (EditText) findViewById(R.id.website);
		website.setSelected(false);
		facebk = (EditText) findViewById(R.id.facebk);
		facebk.setSelected(false);
		scare = (RatingBar) findViewById(R.id.scare);
		viewrate = (RatingBar) findViewById(R.id.viewrate);
		car_flow = (RatingBar) findViewById(R.id.car_flow);
		difficult = (RatingBar) findViewById(R.id.difficult);
		submit = (Button) findViewById(R.id.submit);
		location_btn = (ImageButton) findViewById(R.id.location_btn);
		
		police_text = (TextView) findViewById(R.id.police_text);
		name_text = (TextView) findViewById(R.id.name_text);
		location_text = (TextView) findViewById(R.id.location_text);
		phone_text = (TextView) findViewById(R.id.phone_text);
		working_hr_text = (TextView) findViewById(R.id.working_hr_text);
		text_content_text = (TextView) findViewById(R.id.text_content_text);
		
		type_ll = (LinearLayout) findViewById(R.id.type_ll);
		area_ll = (LinearLayout) findViewById(R.id.area_ll);
	}
	
    /**
     * Chooses the type labels and which rows are visible from switchType. For a value other than
     * 2, 5, 8 or 9 no case runs, and typeList stays whatever the intent supplied.
     */
    private void setupValues() {
    	upload_img_list = new ArrayList<String>();
    	classType = switchType;
    	areaList = AppsApplication.areaList;
		switch(switchType){
		case 2:
			typeList = Arrays.asList(getResources().getStringArray(R.array.drivingguild_type));
			name_text.setText(getText(R.string.ul_name_text_driving_guide));
			text_content_text.setText(getText(R.string.ul_text_content_text_driving_guide));
			phone_ll.setVisibility(View.GONE);
			scare_ll.setVisibility(View.GONE);
			website_ll.setVisibility(View.GONE);
			facebk_ll.setVisibility(View.GONE);
			break;
		case 5:
			// Labels from the "ShopCategoryStringList" extra win; when it is missing, the map's
			// keys are used instead, in HashMap iteration order.
			if(typeList == null && shopCategoryList != null)
				typeList = new ArrayList<String>(shopCategoryList.keySet());
			name_text.setText(getText(R.string.ul_name_text_shop));
			text_content_text.setText(getText(R.string.ul_text_content_text_shop));
			scare_ll.setVisibility(View.GONE);
			view_ll.setVisibility(View.GONE);
			car_flow_ll.setVisibility(View.GONE);
			difficult_ll.setVisibility(View.GONE);
			working_hr_ll.setVisibility(View.VISIBLE);
			contact_name_ll.setVisibility(View.VISIBLE);
			contact_phone_ll.setVisibility(View.VISIBLE);
			contact_email_ll.setVisibility(View.VISIBLE);
			contact_border.setVisibility(View.VISIBLE);
			website_ll.setVisibility(View.VISIBLE);
			facebk_ll.setVisibility(View.VISIBLE);
			break;
		case 8:
			typeList = Arrays.asList(getResources().getStringArray(R.array.police_place_type));
			name_text.setText(getText(R.string.ul_location_text_policeplace));
			text_content_text.setText(getText(R.string.ul_text_content_text_policeplace));
			police_text.setVisibility(View.VISIBLE);
			name_ll.setVisibility(View.GONE);
			scare_ll.setVisibility(View.GONE);
			view_ll.setVisibility(View.GONE);
			car_flow_ll.setVisibility(View.GONE);
			difficult_ll.setVisibility(View.GONE);
			phone_ll.setVisibility(View.GONE);
			website_ll.setVisibility(View.GONE);
			facebk_ll.setVisibility(View.GONE);
			location_ll.setVisibility(View.GONE);
			area_ll.setVisibility(View.GONE);
			break;
		case 9:
			name_text.setText(getText(R.string.ul_name_text_map));
			text_content_text.setText(getText(R.string.ul_text_content_text_map));
			typeList = Arrays.asList(getResources().getStringArray(R.array.mapview_type));
			scare_ll.setVisibility(View.GONE);
			view_ll.setVisibility(View.GONE);
			car_flow_ll.setVisibility(View.GONE);
			difficult_ll.setVisibility(View.GONE);
			working_hr_ll.setVisibility(View.VISIBLE);
			contact_name_ll.setVisibility(View.GONE);
			contact_phone_ll.setVisibility(View.GONE);
			contact_email_ll.setVisibility(View.GONE);
			contact_border.setVisibility(View.GONE);
			website_ll.setVisibility(View.GONE);
			facebk_ll.setVisibility(View.GONE);
			break;
		}
		// When no labels exist, the type spinner gets no adapter, so any branch that later reads
		// its selected item has nothing to read.
		if(typeList != null){
			typeAdapter = new ArrayAdapter(this, R.layout.item_simple_spinner, typeList);
			typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			type.setAdapter(typeAdapter);
			type.setOnItemSelectedListener(new TypeOnItemSelectListener());
		}
		Log.d(TAG, "facebk_ll  gone"+(facebk.getVisibility() == View.GONE));
		// Area labels come from AppsApplication.areaList; submit converts the selected label back
		// to a district id with AppsApplication.getDistrictId.
		areaAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, areaList);
		areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area.setAdapter(areaAdapter);
		
		// The adapter gets the same list instance, so the notifyDataSetChanged call after a crop
		// is enough to show the new image.
		adapter = new UploadPhotoAdapter(context, upload_img_list,photoNumber);
		banner.setAdapter(adapter);
		indicator.setViewPager(banner);
		// The listener stores switchType, but onClick branches on the classType field, which the
		// type spinner may have changed since.
		submit.setOnClickListener(new SubmitOnClick(switchType));
		location_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, MapViewActivity.class);
				// The "changeLatLng" flag is sent to MapViewActivity; its result comes back under
				// PickAddress with the "changeLat", "changeLng" and "changeAddress" extras.
				intent.putExtra("changeLatLng", true);
		        startActivityForResult(intent, PickAddress);
			}
		});
	}
    
    /**
     * Returns false only when the EditText itself is VISIBLE and holds at least one character; a
     * hidden EditText counts as empty. Only the field's own visibility is tested, not its
     * container row's, so hiding a row such as text_content_ll leaves its field checked as usual.
     */
    private boolean checkNull(EditText v){
    	if(v.getVisibility() == View.VISIBLE){
			String chk = v.getText().toString();
			if(chk != null && !chk.equalsIgnoreCase(""))
				return false;
			else
				return true;
		}
    	return true;
    }
    
    /**
     * Any result other than RESULT_OK is ignored, so a cancelled pick or crop leaves the image
     * list and coordinates unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	Log.d(TAG, "RESULT : "+resultCode+"  "+RESULT_OK);
    	if(resultCode == RESULT_OK){
    		Log.d(TAG, "RESULT_OK : "+resultCode+"  "+RESULT_OK);
    		Log.d(TAG, "RESULT_OK : "+requestCode+"  "+CropImageID);
    		Log.d(TAG, "SelectImageID : "+requestCode+"  "+SelectImageID);
    		if(requestCode == CropImageID){
    			// The crop screen returns the path of the cropped file; an empty or missing path
    			// adds nothing to the list.
    			String path = data.getStringExtra(CropImage.IMAGE_PATH);
    			Log.d(TAG, "RESULT_OK : path  "+path+"  ");
    			if(path != null && path.length()>0){
    				upload_img_list.add(path);
    				if(adapter != null)adapter.notifyDataSetChanged();
    			}
    		}
    		
    		if(requestCode == SelectImageID){
    			Uri selectedImageUri = data.getData();
    			Log.d(TAG, "RESULT_OK : selectedImageUri  "+selectedImageUri+"  ");
    			// A gallery pick is turned into a file path first; a null path ends the chain here
    			// and no crop starts.
    			String photo_path = getPath(selectedImageUri);
    			Log.d(TAG, "RESULT_OK : photo_path  "+photo_path+"  ");
    			if (photo_path != null) {
    				CropPic(photo_path);
    	        }
    		}
    		if(requestCode == PickAddress){
    			// -1 is the fallback only when an extra is missing; once set, Lat is no longer
    			// null, so submit skips geocoding and uses these values.
    			Lat = data.getDoubleExtra("changeLat", -1);
        		Lng = data.getDoubleExtra("changeLng", -1);
        		address = data.getStringExtra("changeAddress");
        		location.setText(address);
        		Log.d(TAG, "Lat : "+Lat);
        		Log.d(TAG, "lng : "+Lng);
        		Log.d(TAG, "address : "+address);
    		}
    	}
    }
    /**
     * Resolves a content URI to a file system path in up to three steps: the URI's own path, then
     * the DATA column of a query on the URI, then a media-store lookup by document id. Each later
     * step replaces the earlier result when it finds a value.
     */
    @SuppressLint("NewApi") public String getPath(Uri uri) {
    	String path = null;
    	if( uri == null ) {
    	    return null;
    	}
    	// Kept as the fallback result when the query below yields no cursor or no row.
    	if(uri != null) path = uri.getPath();
    	Log.d(TAG, "Path uri : "+path+";");
    	String[] projection = { MediaStore.Images.Media.DATA };
    	// A row whose DATA column is null also sets path to null, which sends control into the
    	// document-id lookup below.
    	Cursor cursor = managedQuery(uri, projection, null, null, null);
    	if(cursor != null){
    		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        	if(cursor.moveToFirst()){
        		path = cursor.getString(column_index);
        	}
    	}
    	
    	Log.d(TAG, "Path cursor : "+path+";");
    	// Document URIs: look the image id up in the media store
    	if(path == null || path.length() == 0){
    		// Document ids have the form "kind:id"; "image:42", for example, splits to "42", which
    		// is matched against the _ID column of external images.
    		String imageId = DocumentsContract.getDocumentId(uri).split(":")[1];
    		String[] column = { MediaStore.Images.Media.DATA };     
    		String sel = MediaStore.Images.Media._ID+"=?";
    		Cursor ncursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
    		                          column, sel, new String[]{ imageId }, null);
    		int columnIndex = ncursor.getColumnIndex(column[0]);
    		if (ncursor.moveToFirst()) {
    		  path = ncursor.getString(columnIndex);
    		}
    		ncursor.close();
    	}
    	Log.d(TAG, "Path ncursor : "+path+";");
		return path;
    }
    
    /**
     * Opens any app that can return an image; the result comes back to onActivityResult under
     * SelectImageID.
     */
    public void startSelectPhotoIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, SelectImageID);
    }
    
	/**
	 * Copies the picked file into a fresh temp file and then opens the crop screen on that copy.
	 * Cropping the copy means the crop never works on the gallery file itself.
	 */
	private void CropPic(String path){
		String[] splite = path.split("/");
        String file_name = splite[splite.length-1];
        // The directory is named after the picked file's last path segment: for "/x/DCIM/a.jpg",
        // it is "a.jpg" directly under the external storage root.
        String CACHE_DIR =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+file_name;
        new File(CACHE_DIR).mkdirs();
        File mFileTemp = null;
        
        File cacheDir = null;
        try {
			cacheDir = new File(CACHE_DIR);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        try {
        	// createTempFile builds the name from the yyyyMMdd_HHmmss prefix, a generated unique
        	// part and ".jpg". If it throws, mFileTemp stays null and the FileOutputStream below
        	// fails into the catch.
        	mFileTemp = File.createTempFile(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), ".jpg", cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Copy the picked image into the temp file before cropping it
        try (InputStream inputStream = getContentResolver().openInputStream(Uri.fromFile(new File(path)));
             FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
            // The crop starts only after the copy completes; any exception on the way is logged
            // and no crop screen opens.
            copyStream(inputStream, fileOutputStream);
            fileOutputStream.close();
            inputStream.close();
            startCropImage(mFileTemp);
        } catch (Exception e) {
            Log.e("CopyFile", "Error while creating temp file",e);
        }
	}
	
	/**
	 * Copies until read returns -1, in chunks of at most 1024 bytes; a 2500-byte stream that fills
	 * each read needs three writes (1024, 1024, 452). Neither stream is closed here, so the caller
	 * owns both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException{
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1){
            output.write(buffer, 0, bytesRead);
        }
    }
	
	
    /**
     * Does nothing for a null file. Otherwise the crop screen is told to write its output to the
     * same temp path and return it in CropImage.IMAGE_PATH.
     */
    private void startCropImage(File mFileTemp) {
    	if(mFileTemp!=null) {
	    	Intent intent = new Intent(this, CropImage.class);
	    	intent.putExtra(CropImage.IMAGE_PATH, mFileTemp.getPath());
	        intent.putExtra(CropImage.SCALE, true);
	        // 360 by 180 asks for a 2:1 crop frame.
	        int aspect_x = 360, aspect_y = 180;
			intent.putExtra("aspectX", aspect_x);
	    	intent.putExtra("aspectY", aspect_y);
	    	startActivityForResult(intent, CropImageID);
    	}
    }
    
    protected void switchFragment(int title_id) {
		backToMain(this, title_id);
	}
    
    @Override
	protected void drawerItemClickAction(AdapterView<?> parent, View view, int position, long id) {
		mDrawerLayout.closeDrawer(menu_drawer);
		switchFragment(menu_title_id[position]);
	}
    
    /**
     * Reshapes the form when a type label is picked, matching labels case-insensitively against
     * fixed text. Only switchType 9 and 2 have branches; any other mode, or an unmatched label,
     * changes nothing, so classType and item_type keep their earlier values.
     */
    public class TypeOnItemSelectListener implements AdapterView.OnItemSelectedListener {

    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    		String type = parent.getItemAtPosition(position).toString();
    		if(switchType == 9){
	    		// In map mode, the three labels set item_type to 1, 2 or 3. Only the second keeps
	    		// the text content row, and the submit branch for 9 requires text content only
	    		// when item_type is 2.
	    		if(type.equalsIgnoreCase("油站")){
	    			text_content_text.setText(getText(R.string.ul_textcontent));
	    			phone_ll.setVisibility(View.VISIBLE);
	    			
	    			text_content_ll.setVisibility(View.GONE);
	    			working_hr_ll.setVisibility(View.GONE);
	    			contact_name_ll.setVisibility(View.GONE);
	    			contact_phone_ll.setVisibility(View.GONE);
	    			contact_email_ll.setVisibility(View.GONE);
	    			contact_border.setVisibility(View.GONE);
	    			phone_ll.setVisibility(View.VISIBLE);
	    			item_type = 1;
	    		}
	    		
	    		if(type.equalsIgnoreCase("停車場")){
	    			text_content_text.setText(getText(R.string.ul_text_content_text_carpark));
	    			phone_ll.setVisibility(View.VISIBLE);
	    			text_content_ll.setVisibility(View.VISIBLE);
	    			working_hr_ll.setVisibility(View.GONE);
	    			contact_name_ll.setVisibility(View.GONE);
	    			contact_phone_ll.setVisibility(View.GONE);
	    			contact_email_ll.setVisibility(View.GONE);
	    			contact_border.setVisibility(View.GONE);
	    			phone_ll.setVisibility(View.VISIBLE);
	    			item_type = 2;
	    		}
	    		
	    		if(type.equalsIgnoreCase("公廁")){
	    			text_content_text.setText(getText(R.string.ul_textcontent));
	    			phone_ll.setVisibility(View.GONE);
	    			text_content_ll.setVisibility(View.GONE);
	    			working_hr_ll.setVisibility(View.GONE);
	    			contact_name_ll.setVisibility(View.GONE);
	    			contact_phone_ll.setVisibility(View.GONE);
	    			contact_email_ll.setVisibility(View.GONE);
	    			contact_border.setVisibility(View.GONE);
	    			phone_ll.setVisibility(View.GONE);
	    			item_type = 3;
	    		}
    		}
    		
    		// In guide mode, the first two labels keep classType at 2, with item_type 1 or 2. The
    		// first shows the scare rating and the second shows the view rating, and submit uses
    		// that visibility to pick which rating to send.
    		if(switchType == 2){
    			if(type.equalsIgnoreCase("夠薑探險團")){
	    			name_text.setText(getText(R.string.ul_name_text_driving_guide));
	    			text_content_text.setText(getText(R.string.ul_text_content_text_driving_guide));
	    			phone_ll.setVisibility(View.GONE);
	    			scare_ll.setVisibility(View.VISIBLE);
	    			view_ll.setVisibility(View.GONE);
	    			car_flow_ll.setVisibility(View.VISIBLE);
	    			difficult_ll.setVisibility(View.VISIBLE);
	    			working_hr_ll.setVisibility(View.GONE);
	    			contact_name_ll.setVisibility(View.GONE);
	    			contact_phone_ll.setVisibility(View.GONE);
	    			contact_email_ll.setVisibility(View.GONE);
	    			contact_border.setVisibility(View.GONE);
	    			website_ll.setVisibility(View.GONE);
	    			facebk_ll.setVisibility(View.GONE);
	    			classType = 2;
	    			item_type = 1;
	    		}
    			
	    		if(type.equalsIgnoreCase("遊車河")){
	    			name_text.setText(getText(R.string.ul_name_text_driving_guide));
	    			text_content_text.setText(getText(R.string.ul_text_content_text_driving_guide));
	    			phone_ll.setVisibility(View.GONE);
	    			scare_ll.setVisibility(View.GONE);
	    			view_ll.setVisibility(View.VISIBLE);
	    			car_flow_ll.setVisibility(View.VISIBLE);
	    			difficult_ll.setVisibility(View.VISIBLE);
	    			working_hr_ll.setVisibility(View.GONE);
	    			contact_name_ll.setVisibility(View.GONE);
	    			contact_phone_ll.setVisibility(View.GONE);
	    			contact_email_ll.setVisibility(View.GONE);
	    			contact_border.setVisibility(View.GONE);
	    			website_ll.setVisibility(View.GONE);
	    			facebk_ll.setVisibility(View.GONE);
	    			classType = 2;
	    			item_type = 2;
	    		}
	    		
	    		// This label turns a guide submission into a shop one: classType 5 routes submit
	    		// to the shop branch, and item_type 4 is sent directly as shop_type instead of
	    		// being looked up in shopCategoryList.
	    		if(type.equalsIgnoreCase("搵野食")){
	    			name_text.setText(getText(R.string.ul_name_text_shop));
	    			text_content_text.setText(getText(R.string.ul_text_content_text_shop));
	    			phone_ll.setVisibility(View.VISIBLE);
	    			scare_ll.setVisibility(View.GONE);
	    			view_ll.setVisibility(View.GONE);
	    			car_flow_ll.setVisibility(View.GONE);
	    			difficult_ll.setVisibility(View.GONE);
	    			working_hr_ll.setVisibility(View.VISIBLE);
	    			contact_name_ll.setVisibility(View.VISIBLE);
	    			contact_phone_ll.setVisibility(View.VISIBLE);
	    			contact_email_ll.setVisibility(View.VISIBLE);
	    			contact_border.setVisibility(View.VISIBLE);
	    			website_ll.setVisibility(View.VISIBLE);
	    			facebk_ll.setVisibility(View.VISIBLE);
	    			classType = 5;
	    			item_type = 4;
	    		}
    		}
    	}

    	@Override
    	public void onNothingSelected(AdapterView<?> parent) {
    	}
    }
    
    /**
     * Validates the fields for the current classType, sets an error on each empty one, and returns
     * early if any failed. It then builds and serializes one model object, records it for upload,
     * and closes the screen.
     */
    private class SubmitOnClick implements View.OnClickListener {
    	
    	int type;
    	
    	public SubmitOnClick(int type){
    		this.type = type;
    	}
    	
    	@Override
		public void onClick(View v) {
    		String json = "";
    		Gson gson = new Gson();
			boolean reEnter = false;
			// The area spinner always has an adapter, so its selected label is turned into the
			// district id that every branch except 8 stores.
			int area_code = AppsApplication.getDistrictId(area.getSelectedItem().toString());
			// For a classType with no case, no validation runs and an empty json string is
			// recorded with a null uploadType.
			switch (classType) {
				case 2:
					if(checkNull(name)){
						name.setError(getText(R.string.edittext_null));
						reEnter = true;
					}
					if(checkNull(text_content)){
						text_content.setError(getText(R.string.edittext_null));
						reEnter = true;
					}
					if(checkNull(location)){
						location.setError(getText(R.string.edittext_null));
						reEnter = true;
					}
					
					if(!reEnter){
						DrivingGuide ditem = new DrivingGuide();
						ditem.guide_name = name.getText().toString();
						// Line breaks are stored as HTML breaks, so "a\nb" is sent as "a<br>b";
						// the same rewrite is used for every multi-line field below.
						ditem.text_content = text_content.getText().toString().replace("\n", "<br>");
						ditem.guide_area = area_code;
						// Coordinates are resolved only after validation passes. A typed address
						// is geocoded, and when no match is found, 0.0, 0.0 is stored.
						if(Lat == null){
							Address ad = getLocationFromAddress(location.getText().toString());
							if(ad != null){
								Lat = ad.getLatitude();
								Lng = ad.getLongitude();
							}else{
								Lat = 0.0;
								Lng = 0.0;
							}
						}
						ditem.loc_lat = Lat;
						ditem.loc_lng = Lng;
						// Exactly one of scare_degree and view is set, chosen by the row the type
						// listener left visible; the other keeps the model's default.
						if(scare_ll.getVisibility() == View.VISIBLE){
							ditem.scare_degree = (int) scare.getRating();
						}else{
							ditem.view = (int) viewrate.getRating();
						}
						ditem.difficulty = (int) difficult.getRating();
						ditem.car_flow = (int) car_flow.getRating();
						ditem.guide_type = item_type;
						json = gson.toJson(ditem);
						uploadType = "guides";
					}else{
						return;
					}
					break;
				case 5:
					if(checkNull(name)){
						name.setError(getText(R.string.edittext_null));
						reEnter = true;
					}
					if(checkNull(location)){
						location.setError(getText(R.string.edittext_null));
						reEnter = true;
					}
					if(checkNull(phone)){
						phone.setError(getText(R.string.edittext_null));
						reEnter = true;
					}
					if(checkNull(working_hr)){
						working_hr.setError(getText(R.string.edittext_null));
						reEnter = true;
					}
					if(checkNull(text_content)){
						text_content.setError(getText(R.string.edittext_null));
						reEnter = true;
					}
					if(!reEnter){
						if(Lat == null){
							Address ad = getLocationFromAddress(location.getText().toString());
							if(ad != null){
								Lat = ad.getLatitude();
								Lng = ad.getLongitude();
							}else{
								Lat = 0.0;
								Lng = 0.0;
							}
						}
						
						ShopItem sitem = new ShopItem();
						sitem.loc_lat = Lat;
						sitem.loc_lng = Lng;
						// item_type is 4 only after the guide-mode label that switches to shop; in
						// a form opened as mode 5, the shop id comes from the selected category
						// label.
						if(item_type == 4){
							sitem.shop_type = item_type;
						}else{
							sitem.shop_type = shopCategoryList.get(UploadActivity.this.type.getSelectedItem().toString());
						}
						sitem.shop_area = area_code;
						sitem.shop_name = name.getText().toString();
						sitem.shop_address = location.getText().toString();
						sitem.shop_phone = phone.getText().toString();
						sitem.working_hour = working_hr.getText().toString().replace("\n", "<br>");
						sitem.website = website.getText().toString();
						sitem.facebook = facebk.getText().toString();
						sitem.text_content = text_content.getText().toString().replace("\n", "<br>");
						sitem.responsible_name = contact_name.getText().toString();
						sitem.responsible_phone = contact_phone.getText().toString();
						sitem.responsible_email = contact_email.getText().toString();
						
						json = gson.toJson(sitem);
						uploadType = "shops";
					}else{
						return;
					}
					break;
				case 8:
					if(checkNull(text_content)){
						text_content.setError(getText(R.string.edittext_null));
						reEnter = true;
					}
					if(!reEnter){
						// Police place entries carry no name, area or coordinates: only the
						// selected type label as text and the content, with an empty publisher
						// name.
						PolicePlaceItem pitem = new PolicePlaceItem();
						pitem.publisher_name = "";
						pitem.type_name = UploadActivity.this.type.getSelectedItem().toString();
						pitem.text_content = text_content.getText().toString().replace("\n", "<br>");
						json = gson.toJson(pitem);
						uploadType = "radars";
					}else{
						return;
					}
					break;
				case 9:
					if(checkNull(name)){
						name.setError(getText(R.string.edittext_null));
						reEnter = true;
					}
					if(checkNull(location)){
						location.setError(getText(R.string.edittext_null));
						reEnter = true;
					}
					// Text content is required only for item_type 2, the only map subtype that
					// keeps the content row visible.
					if(checkNull(text_content) && item_type == 2){
						text_content.setError(getText(R.string.edittext_null));
						reEnter = true;
					}
					
					if(!reEnter){
						ShopItem mitem = new ShopItem();
						
						mitem.shop_type = item_type;
						mitem.shop_area = area_code;
						mitem.shop_name = name.getText().toString();
						mitem.shop_address = location.getText().toString();
						if(Lat == null){
							Address ad = getLocationFromAddress(location.getText().toString());
							if(ad != null){
								Lat = ad.getLatitude();
								Lng = ad.getLongitude();
							}else{
								Lat = 0.0;
								Lng = 0.0;
							}
						}
						mitem.loc_lat = Lat;
						mitem.loc_lng = Lng;
						mitem.shop_phone = phone.getText().toString();
						mitem.working_hour = working_hr.getText().toString().replace("\n", "<br>");
						mitem.website = website.getText().toString();
						mitem.facebook = facebk.getText().toString();
						mitem.text_content = text_content.getText().toString().replace("\n", "<br>");
						mitem.responsible_name = contact_name.getText().toString();
						mitem.responsible_phone = contact_phone.getText().toString();
						mitem.responsible_email = contact_email.getText().toString();
						
						json = gson.toJson(mitem);
						uploadType = "shops";
					}else{
						return;
					}
					break;
			}
			// Runs only after a branch has built json. The record and image paths are stored
			// before the service starts, so the service can read the queued entry.
			UploadDB db = UploadDB.getInstance(UploadActivity.this);
			db.CreateUpLoad(json, upload_img_list, uploadType);
			Intent intent = new Intent(UploadActivity.this, UpLoadService.class);
			startService(intent);
			
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			Toast.makeText(context, getString(R.string.ul_notification_text), Toast.LENGTH_SHORT).show();
			// Setting this before finish keeps onDestroy from deleting the cropped images that the
			// stored record still refers to.
			Uploaded = true;
			finish();
		}
    	
    }
    
    /**
     * Returns the first of up to five geocoder matches, or null. A null result list returns null
     * directly; an empty list makes get(0) throw, and that exception, like any geocoder error, is
     * caught and turned into null.
     */
    public Address getLocationFromAddress(String strAddress){
    	 Geocoder coder = new Geocoder(this);
    	 List<Address> address;
    	 Address location=null;
    	 try {
    		 address = coder.getFromLocationName(strAddress,5);
    		 if(address==null)return null;
    		 
    		 location = address.get(0);
    		 location.getLatitude();
    		 location.getLongitude();
    	 }catch(Exception e){
    		 return null;
    	 }
    	 
    	 return location;
    }
}
