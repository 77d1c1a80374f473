/*
 * Plain data holder for a push message's id, action, title, content and panel flag.
 */
package com.melsarel.hk.model;

public class PushMessage {

    public int id;
    public String action;
    public String title;
    public String content;
    public boolean from_panel;

}
