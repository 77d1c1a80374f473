/*
 * Carries one teacher's profile, photos, counts and replies as plain data in the ListItem family,
 * with view type 6; getView builds no row and returns null.
 */
package com.melsarel.hk.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

public class TeacherDetail implements ListItem {
	public int teacher_id = -1;
	public int teacher_like_no = 0;
	public int teacher_reply_no = 0;
	public String  teacher_type = "";
	public String item_type = TeacherDetail.class.getSimpleName();
	public String teacher_name = "";
	public String teacher_phone = "";
	public String teacher_fb = "";
	public String teacher_profile_pic_url = "";
	public String[] teacher_photo_url;
	public List<Reply> comments;
	public String teacher_intro = "";
	public int viewed_number = -1;
	@Override
	public int getId() {
		// The list id is teacher_id, which stays -1 until set.
		return teacher_id;
	}
	@Override
	public int getViewType() {
		return 6;
	}
	@Override
	public View getView(LayoutInflater layoutInflater, View convertView, int position, Context context) {
		return null;
	}

}
