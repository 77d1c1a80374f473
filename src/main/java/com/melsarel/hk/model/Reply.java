/*
 * Plain data holder for one reply: author name and image, datetime text, content, and a lat/lng
 * pair that defaults to -1.
 */
package com.melsarel.hk.model;

public class Reply {

    public int id = -1;
    public String item_type = "Reply";
    public String profile_image_url = "";
    public String username = "";
    public String datetime = "";
    public String content = "";
    public double pos_lat = -1;
    public double pos_lng = -1;

}
