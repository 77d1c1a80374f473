/*
 * Plain holder for one banner ad: its id, image URL or local path, page type and action.
 */
package com.melsarel.hk.model;

public class ViewPagerAdsItem {
	public String item_type = ViewPagerAdsItem.class.getSimpleName();
	public int banner_ads_id = -1;
	public String image_url = "";
	public String banner_ads_local_path = "";
	public String banner_ads_page_type = "";
	public String banner_action = "";
}
