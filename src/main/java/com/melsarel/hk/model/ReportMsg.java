/*
 * Gson fills this from a report answer in PolicePlaceItem, whose reported flag chooses the toast.
 */
package com.melsarel.hk.model;

public class ReportMsg {

    public boolean reported = false;
    public int report_count = -1;

}
