/*
 * Presents a two-level pick list and returns the picked text to the caller as the activity result.
 * The caller passes group labels, an optional map from each label to its child strings, and a
 * nonzero position that is echoed back unchanged under PARAM_POSTION. Clicking a child, or a group
 * that has no children, ends the activity with RESULT_OK. Tapping the outer layout closes it
 * without setting a result.
 */
package com.melsarel.hk.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.melsarel.hk.R;
import com.melsarel.hk.adapter.ExpandableListAdapter;

import java.util.HashMap;
import java.util.List;

public class ExpandableSpinnerDialog extends FragmentActivity  {

    public static final String HEADER = "Header";
    public static final String LISTMAP = "ListMap";
    public static final String PARAM_POSTION =  "PARAM_POSTION";
    public static final String RETURNSTRING =   "RETURNSTRING";
    Context context;
    HashMap<String, List<String>> map;
    List<String> header;
    ExpandableListView list;
    ExpandableListAdapter adapter;
    LinearLayout whole_ll;
    int position = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_expandablespinner);
        context = this;
        Intent intent = getIntent();

        if (intent != null) {
            header = intent.getStringArrayListExtra(HEADER);
            // The cast is unchecked, so a Serializable that is not a HashMap fails here with a
            // ClassCastException.
            map = (HashMap<String, List<String>>)intent.getSerializableExtra(LISTMAP);
            position = intent.getIntExtra(PARAM_POSTION, 0);
        }

        // Position defaults to 0 when the extra is missing, so a caller must pass a nonzero
        // position or the dialog closes at once.
        if (header == null || position == 0)  {
            finish();
        } else  {
            if (map == null)    {
                // Groups without children are returned directly when clicked
                map = new HashMap<>();

                for (String head : header)    {
                    map.put(head, null);
                }
            }

            fillLayout();
            setUpValue();
        }

    }

    private void fillLayout() {
        list = (ExpandableListView) findViewById(R.id.list);
        whole_ll = (LinearLayout) findViewById(R.id.whole_ll);
    }

    private void setUpValue() {
        adapter = new ExpandableListAdapter(this, header, map);
        list.setAdapter(adapter);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                boolean result = false;
                // Children are looked up by group label, so duplicate labels share one entry in
                // the map.
                String key = header.get(groupPosition);

                if (map.get(key) != null)   {
                    String returnValue = map.get(key).get(childPosition);

                    // An empty child string is not returned; the method then returns false and the
                    // list handles the click as usual.
                    if (!TextUtils.isEmpty(returnValue))  {
                        Intent intent = new Intent();
                        intent.putExtra(RETURNSTRING, returnValue);
                        intent.putExtra(PARAM_POSTION, position);
                        setResult(RESULT_OK, intent);
                        finish();
                        result = true;
                    }
                }

                return result;
            }
        });

        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
                boolean result = false;

                String key = header.get(groupPosition);

                // Only childless groups are treated as a final choice; returning false for the
                // others lets the list expand or collapse them.
                if (map.get(key) == null)   {

                    Intent intent = new Intent();

                    // Square brackets are stripped before returning, e.g. the label [Other] comes
                    // back as Other; the map key itself is left unchanged.
                    key = key.replace("[", "");
                    key = key.replace("]", "");

                    intent.putExtra(RETURNSTRING, key);
                    intent.putExtra(PARAM_POSTION, position);
                    setResult(RESULT_OK, intent);
                    finish();
                    result = true;
                }
                return result;
            }
        });

        whole_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Finishing without setResult leaves the result as RESULT_CANCELED, so the caller
                // receives no string.
                finish();

            }
        });
    }

}
