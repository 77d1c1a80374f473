/*
 * Plain holder for a user's account fields and token, defaulting to -1 or empty strings.
 */
package com.melsarel.hk.model;

public class User {
	public String token = "";
	public User() {
	}

	public int id = -1;
	public String user_name = "";
	public String e_mail = "";
	public String profile_image_url = "";
	public String gender = "";
	public int age = -1;
	public String car_licence = "";
	public String facebook_id = "";
}
