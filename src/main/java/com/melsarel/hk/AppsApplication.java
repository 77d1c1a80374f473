package com.melsarel.hk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AppsApplication extends Application {
	private static final String TAG = "AppsApplication";
	/** System property with the back end's base URL; when set, every request goes there. */
	public static final String SERVER_PROPERTY = "backend.url";
	public static List<String> areaList = new ArrayList<String>();
	private static AppsApplication instance;
	private RequestQueue mRequestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		areaList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.area_list)));
		HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
			@Override
			public HttpURLConnection create(URL url) throws IOException {
				return (HttpURLConnection) new URL(toServer(url.toString())).openConnection();
			}

			@Override
			public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
				return (HttpURLConnection) new URL(toServer(url.toString())).openConnection(proxy);
			}
		});
	}

	public static AppsApplication getInstance() {
		return instance;
	}

	/** Points a URL at the back end of the server setting, keeping its path; unchanged when unset. */
	public static String toServer(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty())
			return url;
		int start = url.indexOf("://");
		int path = url.indexOf('/', start + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}

	public <T> void addToRequestQueue(Request<T> req) {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String originalUrl) {
					return toServer(originalUrl);
				}
			}));
		}
		mRequestQueue.add(req);
	}

	public static SharedPreferences getPref() {
		return instance.getSharedPreferences("Token_SP", Context.MODE_PRIVATE);
	}

	/** Loads the stored session that the login screens wrote into Const. */
	public static String getToken() {
		SharedPreferences pref = getPref();
		Const.Token = pref.getString("Token_key", "");
		Const.UserId = pref.getInt("Id_Key", -1);
		Const.Gender = pref.getString("Gender_key", "");
		Const.Age = pref.getInt("Age_key", -1);
		Const.Car_License = pref.getString("Car_License_key", "");
		return Const.Token;
	}

	/** Analytics hit; the analytics service is outside the app, so the hit is logged. */
	public static void SendGAData(String category, String label, HashMap<Integer, String> dims, Context context) {
		Log.i(TAG, "GA " + category + " / " + label + (dims == null ? "" : " " + dims));
	}

	/** District ids are 1-based positions in R.array.area_list. */
	public static int getDistrictId(String districtName) {
		return areaList.indexOf(districtName) + 1;
	}

	public static String getArea(int districtId) {
		return districtId > 0 && districtId <= areaList.size() ? areaList.get(districtId - 1) : "";
	}

	/** Fills the given list in place with the districts of area 1 HK, 2 KL or 3 NT, and returns it. */
	public static List<String> getAreaDistrict(int area, List<String> list) {
		list.clear();
		list.addAll(Arrays.asList(instance.getResources().getStringArray(AREA_ARRAYS[area - 1])));
		return list;
	}

	public static int districtIdToArea(int districtId) {
		String name = getArea(districtId);
		for (int area = 1; area <= AREA_ARRAYS.length; area++) {
			if (Arrays.asList(instance.getResources().getStringArray(AREA_ARRAYS[area - 1])).contains(name))
				return area;
		}
		return 0;
	}

	private static final int[] AREA_ARRAYS = new int[] { R.array.hk_district_list, R.array.kl_district_list,
			R.array.nt_district_list };

	/** Gearbox label of a car's control code, 1-based over R.array.second_car_control_list. */
	public static String getControl(int control) {
		String[] controls = instance.getResources().getStringArray(R.array.second_car_control_list);
		return control > 0 && control <= controls.length ? controls[control - 1] : "";
	}
}
