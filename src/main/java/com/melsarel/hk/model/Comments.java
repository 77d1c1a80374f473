/*
 * Holds a comment total, kept as text, and the list of replies.
 */
package com.melsarel.hk.model;

import java.util.List;

public class Comments {

	public String comment_count = "";
	public List<Reply> comments;
}
