// Stand-in for the Facebook Android SDK 3.x FacebookRequestError, the type Response.getError returns.
package com.facebook;

public class FacebookRequestError {
}
