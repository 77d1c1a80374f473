/*
 * Result of a like: whether the item is liked, and the like count.
 */
package com.melsarel.hk.model;

public class LikeReturnMsg {

	public boolean liked = false;
	public int like_count = -1;
}
