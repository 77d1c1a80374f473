package com.melsarel.hk;

/**
 * The signed-in user's session, loaded by AppsApplication.getToken() and written by the login screens.
 */
public class Const {
	public static String Token = "";
	public static int UserId = -1;
	public static String Gender = "";
	public static int Age = -1;
	public static String Car_License = "";
	public static boolean HaveNetwork = true;
}
