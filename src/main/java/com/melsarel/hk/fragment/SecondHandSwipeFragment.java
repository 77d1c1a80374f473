/*
 * Shows one tab of second-hand listings (cars, accessories or car parks, chosen by the API path
 * passed in) as a grid, loaded by POST requests through the application's Volley queue.
 * onCreateView binds the views in fillLayout, then either fetches the first page with retieveItem
 * or, when items were handed in through setList, goes straight to setUpValues. Each response is
 * parsed in convertJson into ListItem subclasses named by the server's item_type and appended to
 * items, and the first successful load builds the adapter by calling setUpValues. Filter choices
 * come back from ExpandableSpinnerDialog through onActivityResult into the searchParam fields,
 * which getParams adds to the next request; car parks are instead filtered locally by area and
 * district into filtered_items.
 */
package com.melsarel.hk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.devsmart.android.ui.HorizontalListView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.activity.SecondAccessoryDetailActivity;
import com.melsarel.hk.activity.SecondCarDetailActivity;
import com.melsarel.hk.activity.SecondCarParkDetailActivity;
import com.melsarel.hk.adapter.DistrictAdapter;
import com.melsarel.hk.adapter.SimpleListAdapter;
import com.melsarel.hk.dialog.ExpandableSpinnerDialog;
import com.melsarel.hk.dialog.UpLoadSuccessDialog;
import com.melsarel.hk.model.ErrorMessage;
import com.melsarel.hk.model.ListItem;
import com.melsarel.hk.model.SecondCarParkItem;
import com.melsarel.hk.upload.UploadSecondAccessoryActivity;
import com.melsarel.hk.upload.UploadSecondCarActivity;
import com.melsarel.hk.upload.UploadSecondCarParkActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the four area buttons itself; every other listener here is an
 * anonymous or inner class.
 */
public class SecondHandSwipeFragment extends BasicSwipeFragment implements View.OnClickListener {
  private static final String ARG_APIURL = "ARG_APIURL";
  private static final String ARG_PAGENUMBER = "ARG_PAGENUMBER";
  private static final String ARG_POSITION = "ARG_POSITION";
  /**
   * Request code shared by all three filter dialogs; the PARAM_POSTION extra, not this code, tells
   * onActivityResult which filter answered.
   */
  private static final int PARAMRESULT = 15;
  private static final String TAG = SecondHandSwipeFragment.class.getSimpleName();
  SimpleListAdapter adapter;
  TextView add_second;
  TextView all;
  LinearLayout area_ll;
  HorizontalListView district;
  DistrictAdapter districtAdapter;
  RelativeLayout district_rl;
  TextView hk;
  TextView kl;
  GridView list_vw;
  TextView nt;
  ImageView param_one_icon;
  LinearLayout param_one_ll;
  TextView param_one_text;
  ImageView param_three_icon;
  LinearLayout param_three_ll;
  TextView param_three_text;
  ImageView param_two_icon;
  LinearLayout param_two_ll;
  TextView param_two_text;
  List<String> paramoneList;
  List<String> paramthreeList;
  List<String> paramtwoList;
  LinearLayout search;
  LinearLayout search_ll;
  /**
   * API path segment for this tab; it is compared against car_parks/, accessories/ and cars/ to
   * pick the layout, upload screen, filters and paging.
   */
  private String apiUrl = "";
  /**
   * Selected region: 0 for all, 1 to 3 for the hk, kl and nt buttons, as set in changeAreaColor.
   */
  private int area = 0;
  /**
   * searchParam fields hold the chosen filter values and searchKey fields the request field names
   * they are sent under; an empty value means that filter is not sent.
   */
  private String searchParamOne = "";
  private String searchParamTwo = "";
  private String searchParamThree_max = "";
  private String searchParamThree_min = "";
  private String searchKeyOne = "";
  private String searchKeyTwo = "";
  private String searchKeyThree_max = "";
  private String searchKeyThree_min = "";
  /**
   * Stays null until setList or onCreateView supplies a list; convertJson and the filters rely on
   * it being non-null.
   */
  private List<ListItem> items = null;
  /**
   * Car-park view only: the subset of items for the current area or district, which the car-park
   * adapter is built on.
   */
  private List<ListItem> filtered_items = new ArrayList<>();
  List<String> districtList = new ArrayList<>();
  private int pageNumber = 0;
  private int pagerPosition = -1;
  /**
   * Accessory filter tree: each bracketed header from the accessory array mapped to the entries
   * listed under it.
   */
  HashMap<String, List<String>> paramMap = new HashMap<>();
  /**
   * Last end position that triggered a page load, so the scroll listener fires once per distinct
   * end of the list.
   */
  private int preLast = 0;
  /**
   * Guards against overlapping requests; set in retieveItem and cleared on the response, error and
   * parse paths.
   */
  private boolean isLoading = false;

  /**
   * Stores the arguments in a Bundle so the framework can hand them back to onCreate when it
   * recreates the fragment.
   */
  public static SecondHandSwipeFragment newInstance(String apiUrl, int pageNumber, int position) {
    SecondHandSwipeFragment f = new SecondHandSwipeFragment();
    Bundle b = new Bundle();
    b.putString(ARG_APIURL, apiUrl);
    b.putInt(ARG_PAGENUMBER, pageNumber);
    b.putInt(ARG_POSITION, position);
    f.setArguments(b);
    return f;
  }

  /**
   * Lets the host supply already loaded items; a non-empty list makes onCreateView skip the first
   * request.
   */
  public void setList(List<ListItem> items) {
    this.items = items;
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle arg = getArguments();
    if (arg != null) {
      apiUrl = arg.getString(ARG_APIURL);
      // Missing keys fall back to page 0 and position -1, and position -1 makes onCreateView
      // return no view.
      pageNumber = arg.getInt(ARG_PAGENUMBER, 0);
      pagerPosition = arg.getInt(ARG_POSITION, -1);
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_second_swipe_list, container, false);
    Log.d("SwipeF", "SecondHandSwipeFragment " + this.apiUrl);
    // A position of -1 means no position was given; the view is dropped and null is returned, so
    // fillLayout never indexes the text array with -1.
    if (this.pagerPosition == -1) {
      view = null;
    } else {
      fillLayout(view);
      // An empty list triggers a fresh load; setUpValues then runs from convertJson once data
      // arrives, because car-park filtering reads items before the adapter is created.
      if (this.items == null || this.items.size() == 0) {
        this.items = new ArrayList<>();
        retieveItem(true);
      } else {
        setUpValues();
      }
    }
    return view;
  }

  private void fillLayout(View view) {
    this.search_ll = (LinearLayout) view.findViewById(R.id.search_ll);
    this.area_ll = (LinearLayout) view.findViewById(R.id.area_ll);
    this.all = (TextView) view.findViewById(R.id.all);
    this.hk = (TextView) view.findViewById(R.id.hk);
    this.kl = (TextView) view.findViewById(R.id.kl);
    this.nt = (TextView) view.findViewById(R.id.nt);
    this.add_second = (TextView) view.findViewById(R.id.add_second);
    this.district_rl = (RelativeLayout) view.findViewById(R.id.district_rl);
    this.district = (HorizontalListView) view.findViewById(R.id.district);
    this.list_vw = (GridView) view.findViewById(R.id.list);
    this.param_one_ll = (LinearLayout) view.findViewById(R.id.param_one_ll);
    this.param_two_ll = (LinearLayout) view.findViewById(R.id.param_two_ll);
    this.param_three_ll = (LinearLayout) view.findViewById(R.id.param_three_ll);
    this.param_one_text = (TextView) view.findViewById(R.id.param_one_text);
    this.param_two_text = (TextView) view.findViewById(R.id.param_two_text);
    this.param_three_text = (TextView) view.findViewById(R.id.param_three_text);
    this.param_one_icon = (ImageView) view.findViewById(R.id.param_one_icon);
    this.param_two_icon = (ImageView) view.findViewById(R.id.param_two_icon);
    this.param_three_icon = (ImageView) view.findViewById(R.id.param_three_icon);
    this.search = (LinearLayout) view.findViewById(R.id.search);
    // Button text is picked by pager position, so the second_add_array resource needs an entry for
    // every tab position.
    String[] addText = getResources().getStringArray(R.array.second_add_array);
    this.add_second.setText(addText[this.pagerPosition]);
    this.add_second.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Opens the upload screen that matches this tab's API path; any other path makes the
        // button do nothing.
        if (SecondHandSwipeFragment.this.apiUrl.equals("car_parks/")) {
          Intent intent = new Intent(SecondHandSwipeFragment.this.context, UploadSecondCarParkActivity.class);
          SecondHandSwipeFragment.this.context.startActivity(intent);
        }
        if (SecondHandSwipeFragment.this.apiUrl.equals("accessories/")) {
          Intent intent = new Intent(SecondHandSwipeFragment.this.context, UploadSecondAccessoryActivity.class);
          SecondHandSwipeFragment.this.context.startActivity(intent);
        }
        if (SecondHandSwipeFragment.this.apiUrl.equals("cars/")) {
          Intent intent = new Intent(SecondHandSwipeFragment.this.context, UploadSecondCarActivity.class);
          SecondHandSwipeFragment.this.context.startActivity(intent);
        }
      }
    });
    // Car parks replace the filter bar with the region bar; every other tab shows the filter bar.
    if (this.apiUrl.equals("car_parks/")) {
      this.search_ll.setVisibility(View.GONE);
      this.area_ll.setVisibility(View.VISIBLE);
    } else {
      this.search_ll.setVisibility(View.VISIBLE);
      this.area_ll.setVisibility(View.GONE);
    }
    // Accessories use two filters (type and adaptable car type), with the type list grouped under
    // headers; every other tab uses car type, maker and a price range.
    if (this.apiUrl.equals("accessories/")) {
      this.param_three_ll.setVisibility(View.GONE);
      this.param_one_text.setText(getString(R.string.second_accessory_type));
      this.param_two_text.setText(getString(R.string.second_car_factory));
      this.searchKeyOne = "type";
      this.searchKeyTwo = "adaptable_car_type";
      String[] arrayString = getResources().getStringArray(R.array.second_acessory_list);
      this.paramoneList = new ArrayList<>();
      List<String> child = new ArrayList<>();
      // Splits the flat array into headers and children: an entry starting with [ opens a new
      // header and closes the previous one, which is then at index size-2. For example [A], a1,
      // a2, [B], b1 gives headers [A] and [B], with [A] mapped to a1, a2 and [B] to b1; a header
      // with no entries gets no map entry.
      for (int i = 0; i < arrayString.length; i++) {
        String temp = arrayString[i];
        if (temp.startsWith("[")) {
          this.paramoneList.add(temp);
          if (child != null && child.size() > 0) {
            this.paramMap.put(this.paramoneList.get(this.paramoneList.size() - 2), child);
          }
          child = new ArrayList<>();
        } else if (child != null) {
          child.add(temp);
        }
      }
      // The last header is closed here, since no later header follows it to trigger the put inside
      // the loop.
      if (child.size() > 0) {
        this.paramMap.put(this.paramoneList.get(this.paramoneList.size() - 1), child);
      }
      this.param_one_ll.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Sends the header list and the header-to-children map so the dialog can show the
          // accessory types as an expandable list.
          Intent intent = new Intent(SecondHandSwipeFragment.this.context, ExpandableSpinnerDialog.class);
          intent.putStringArrayListExtra("Header", (ArrayList<String>)SecondHandSwipeFragment.this.paramoneList);
          intent.putExtra("ListMap", SecondHandSwipeFragment.this.paramMap);
          // PARAM_POSTION is read back from the result so onActivityResult knows which filter slot
          // to fill.
          intent.putExtra("PARAM_POSTION", 1);
          SecondHandSwipeFragment.this.startActivityForResult(intent, PARAMRESULT);
        }
      });
      this.paramtwoList = new ArrayList<>(Arrays.asList(this.context.getResources().getStringArray(R.array.second_car_factory_list)));
      this.param_two_ll.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent intent = new Intent(SecondHandSwipeFragment.this.context, ExpandableSpinnerDialog.class);
          intent.putStringArrayListExtra("Header", (ArrayList<String>)SecondHandSwipeFragment.this.paramtwoList);
          intent.putExtra("PARAM_POSTION", 2);
          SecondHandSwipeFragment.this.startActivityForResult(intent, PARAMRESULT);
        }
      });
    } else {
      // These request keys are also set for the car-park tab, whose filter bar is hidden.
      this.searchKeyOne = "car_type";
      this.searchKeyTwo = "manufactory";
      this.searchKeyThree_max = "price_max";
      this.searchKeyThree_min = "price_min";
      this.param_three_ll.setVisibility(View.VISIBLE);
      this.param_one_text.setText(getString(R.string.second_car_type));
      this.param_two_text.setText(getString(R.string.second_car_factory));
      this.param_three_text.setText(getString(R.string.second_price));
      this.paramoneList = new ArrayList<>(Arrays.asList(this.context.getResources().getStringArray(R.array.second_car_type_list)));
      this.param_one_ll.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent intent = new Intent(SecondHandSwipeFragment.this.context, ExpandableSpinnerDialog.class);
          intent.putStringArrayListExtra("Header", (ArrayList<String>)SecondHandSwipeFragment.this.paramoneList);
          intent.putExtra("PARAM_POSTION", 1);
          SecondHandSwipeFragment.this.startActivityForResult(intent, PARAMRESULT);
        }
      });
      this.paramtwoList = new ArrayList<>(Arrays.asList(this.context.getResources().getStringArray(R.array.second_car_factory_list)));
      this.param_two_ll.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent intent = new Intent(SecondHandSwipeFragment.this.context, ExpandableSpinnerDialog.class);
          intent.putStringArrayListExtra("Header", (ArrayList<String>)SecondHandSwipeFragment.this.paramtwoList);
          intent.putExtra("PARAM_POSTION", 2);
          SecondHandSwipeFragment.this.startActivityForResult(intent, PARAMRESULT);
        }
      });
      // Price bands are picked by their index in this list; onActivityResult turns indexes 1 to 8
      // into min and max values.
      this.paramthreeList = new ArrayList<>(Arrays.asList(this.context.getResources().getStringArray(R.array.price_search_list)));
      this.param_three_ll.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent intent = new Intent(SecondHandSwipeFragment.this.context, ExpandableSpinnerDialog.class);
          intent.putStringArrayListExtra("Header", (ArrayList<String>)SecondHandSwipeFragment.this.paramthreeList);
          intent.putExtra("PARAM_POSTION", 3);
          SecondHandSwipeFragment.this.startActivityForResult(intent, PARAMRESULT);
        }
      });
    }
    this.search.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String filterString = "";
        boolean cannotSearch = false;
        // Car tabs (price keys set) need at least one of the four values; the accessory tab needs
        // type or car type. Otherwise a message dialog is shown and nothing is sent.
        if (!TextUtils.isEmpty(SecondHandSwipeFragment.this.searchKeyThree_max) && !TextUtils.isEmpty(SecondHandSwipeFragment.this.searchKeyThree_min)) {
          if (TextUtils.isEmpty(SecondHandSwipeFragment.this.searchParamThree_max) && TextUtils.isEmpty(SecondHandSwipeFragment.this.searchParamThree_min) && TextUtils.isEmpty(SecondHandSwipeFragment.this.searchParamOne) && TextUtils.isEmpty(SecondHandSwipeFragment.this.searchParamTwo)) {
            cannotSearch = true;
            filterString = SecondHandSwipeFragment.this.getString(R.string.sec_swipe_car_not_search_string);
          }
        } else if (!TextUtils.isEmpty(SecondHandSwipeFragment.this.searchKeyOne) && !TextUtils.isEmpty(SecondHandSwipeFragment.this.searchKeyTwo) && TextUtils.isEmpty(SecondHandSwipeFragment.this.searchParamOne) && TextUtils.isEmpty(SecondHandSwipeFragment.this.searchParamTwo)) {
          cannotSearch = true;
          filterString = SecondHandSwipeFragment.this.getString(R.string.sec_swipe_accessory_not_search_string);
        }
        if (cannotSearch) {
          Intent intent = new Intent(SecondHandSwipeFragment.this.context, UpLoadSuccessDialog.class);
          intent.putExtra("UPLOAD_TITLE", filterString);
          SecondHandSwipeFragment.this.startActivity(intent);
          return;
        }
        // A new search restarts at page 1, and the true flag makes convertJson drop the old
        // results when the answer arrives.
        SecondHandSwipeFragment.this.pageNumber = 1;
        SecondHandSwipeFragment.this.retieveItem(true);
      }
    });
  }

  /**
   * Runs once data is present, either from onCreateView for preset items or from the first
   * convertJson; it wires the listeners and creates the adapter, whose existence later tells
   * retieveItem and convertJson that setup is done.
   */
  private void setUpValues() {
    this.all.setOnClickListener(this);
    this.hk.setOnClickListener(this);
    this.kl.setOnClickListener(this);
    this.nt.setOnClickListener(this);
    this.list_vw.setOnItemClickListener(new ListOnItemClickListener());
    this.districtAdapter = new DistrictAdapter(this.context, this.districtList);
    this.district.setAdapter(this.districtAdapter);
    // Marks the tapped district and narrows the car-park list to it.
    this.district.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SecondHandSwipeFragment.this.districtAdapter.setSelectItem(position);
        String district = (String) parent.getItemAtPosition(position);
        SecondHandSwipeFragment.this.switchDistrict(district);
      }
    });
    // Starts on the all-regions button, which sets area to 0.
    changeAreaColor(R.id.all);
    // Car parks are not paged: the whole list is filtered locally and the adapter shows
    // filtered_items in mode 1; other tabs show items in mode 2 and page on scroll.
    if (this.apiUrl.equals("car_parks/")) {
      swtichList(this.area);
      this.adapter = new SimpleListAdapter(this.context, this.filtered_items, 1);
      this.list_vw.setAdapter(this.adapter);
    } else {
      this.adapter = new SimpleListAdapter(this.context, this.items, 2);
      this.list_vw.setAdapter(this.adapter);
      this.list_vw.setOnScrollListener(new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
          // Loads the next page when the last row is visible, once per end position. For example
          // first 5, 5 visible and 10 total gives 10, which loads; later scroll events at 10 are
          // skipped until more rows arrive.
          int lastItem = firstVisibleItem + visibleItemCount;
          if (lastItem == totalItemCount && SecondHandSwipeFragment.this.preLast != lastItem) {
            SecondHandSwipeFragment.this.preLast = lastItem;
            SecondHandSwipeFragment.this.retieveItem();
          }
        }
      });
    }
  }

  /**
   * Takes a filter choice from ExpandableSpinnerDialog, shows the returned label and stores the
   * value to send.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == PARAMRESULT && resultCode == Activity.RESULT_OK && data != null) {
      int position = data.getIntExtra("PARAM_POSTION", 0);
      String result = data.getStringExtra("RETURNSTRING");
      String param = result;
      // The any option (marked 任何, as the comment below notes) clears the filter value while its
      // label is still shown.
      if (result.contains("任何")) {
        param = "";
      }
      TextView textview = null;
      ImageView icon = null;
      switch (position) {
        case 1:
          textview = this.param_one_text;
          icon = this.param_one_icon;
          this.searchParamOne = param;
          break;
        case 2:
          textview = this.param_two_text;
          icon = this.param_two_icon;
          this.searchParamTwo = param;
          break;
        case 3:
          textview = this.param_three_text;
          icon = this.param_three_icon;
          // Maps the chosen price label to a band by its position in paramthreeList; for example
          // the label at index 3 sets min 20000 and max 50000. An index with no case, such as 0,
          // or -1 when no label matches, keeps the previous range.
          if (!TextUtils.isEmpty(param)) {
            int ListNumber = -1;
            for (int i = 0; i < this.paramthreeList.size(); i++) {
              if (param.equals(this.paramthreeList.get(i))) {
                ListNumber = i;
              }
            }
            switch (ListNumber) {
              case 1:
                this.searchParamThree_min = "0";
                this.searchParamThree_max = "10000";
                break;
              case 2:
                this.searchParamThree_min = "10000";
                this.searchParamThree_max = "20000";
                break;
              case 3:
                this.searchParamThree_min = "20000";
                this.searchParamThree_max = "50000";
                break;
              case 4:
                this.searchParamThree_min = "50000";
                this.searchParamThree_max = "100000";
                break;
              case 5:
                this.searchParamThree_min = "100000";
                this.searchParamThree_max = "200000";
                break;
              case 6:
                this.searchParamThree_min = "200000";
                this.searchParamThree_max = "300000";
                break;
              case 7:
                this.searchParamThree_min = "300000";
                this.searchParamThree_max = "500000";
                break;
              case 8:
                this.searchParamThree_min = "500000";
                this.searchParamThree_max = "999999999";
                break;
            }
          } else { // 任何
            this.searchParamThree_min = "";
            this.searchParamThree_max = "";
          }

          Log.d(TAG,"searchParamThree_min  " + searchParamThree_min);
          Log.d(TAG,"searchParamThree_max  "+ searchParamThree_max);
          break;
      }
      // Views and colours are touched only while the fragment is attached to its activity.
      if (isAdded()) {
        if (textview != null) {
          textview.setText(result);
          textview.setTextColor(getColor(R.color.status_bar_text_blue));
        }
        if (icon != null) {
          icon.setImageResource(R.drawable.down_arrow_blue);
        }
      }
    }
  }

  /**
   * Paging load that keeps the current items; used by the scroll listener.
   */
  private synchronized void retieveItem() {
    retieveItem(false);
  }

  /**
   * Sends one listing request unless one is already in flight; clearList asks convertJson to drop
   * old items first. Before setup the progress dialog is shown, after it the adapter shows its
   * loading state.
   */
  private synchronized void retieveItem(boolean clearList) {
    if (!this.isLoading) {
      this.isLoading = true;
      if (this.adapter != null) {
        this.adapter.onLoading();
      } else {
        showDialog();
      }
      // The path ends in limit:10/page:N, for example limit:10/page:2 when pageNumber is 2; with
      // pageNumber 0 no number is appended.
      String limit = "limit:10/page:";
      // 只有泊車不需要分頁
      if (this.apiUrl.equals("car_parks/")) {
        // Car parks load the full list in one request, so both the limit and the page are cleared.
        limit = "";
        pageNumber = 0;
      }
      if (this.pageNumber != 0) {
        limit = limit + this.pageNumber;
      }
      Log.d(TAG, " url : https://app.listing-host.example/" + this.apiUrl + "listing/" + limit);
      StringRequest req = new StringRequest(
          Request.Method.POST,
          "https://app.listing-host.example/" + this.apiUrl + "listing/" + limit,
          new Response.Listener<String>() {
            public void onResponse(String response) {
              String message = response;
              Log.d(TAG, "message  " + message);
              if (message == null || message.length() <= 0) {
                SecondHandSwipeFragment.this.isLoading = false;
                SecondHandSwipeFragment.this.hideDialog();
              } else {
                ErrorMessage error = null;
                // A listing body is a JSON array, which Gson cannot map onto ErrorMessage, so the
                // parse throws, error stays null and the body is treated as data; only an object
                // with a non-empty error field is shown as a toast.
                try {
                  error = new Gson().fromJson(message, ErrorMessage.class);
                } catch (Exception e) {
                  e.printStackTrace();
                }
                if (error == null || error.error == null || error.error.length() == 0) {
                  SecondHandSwipeFragment.this.convertJson(message, clearList);
                } else {
                  Toast.makeText(SecondHandSwipeFragment.this.context, error.error, Toast.LENGTH_SHORT).show();
                  SecondHandSwipeFragment.this.isLoading = false;
                  SecondHandSwipeFragment.this.hideDialog();
                }
              }
            }
          }, new ErrorLog(TAG) {
            // Clears the in-flight flag before the shared error handling so a later load can still
            // start.
            public void onErrorResponse(VolleyError error) {
              SecondHandSwipeFragment.this.isLoading = false;
              super.onErrorResponse(error);
            }
          }) {
        // Builds the form body: the token always, each filter only when it has a value, and the
        // price pair only when both ends are set.
        protected Map<String, String> getParams() throws AuthFailureError {
          Map<String, String> data = new HashMap<>();
          data.put("token", Const.Token);
          if (!TextUtils.isEmpty(SecondHandSwipeFragment.this.searchParamOne)) {
            data.put(SecondHandSwipeFragment.this.searchKeyOne, SecondHandSwipeFragment.this.searchParamOne);
          }
          if (!TextUtils.isEmpty(SecondHandSwipeFragment.this.searchParamTwo)) {
            data.put(SecondHandSwipeFragment.this.searchKeyTwo, SecondHandSwipeFragment.this.searchParamTwo);
          }
          if (!(TextUtils.isEmpty(SecondHandSwipeFragment.this.searchParamThree_max) || TextUtils.isEmpty(SecondHandSwipeFragment.this.searchParamThree_min))) {
            data.put(SecondHandSwipeFragment.this.searchKeyThree_max, SecondHandSwipeFragment.this.searchParamThree_max);
            data.put(SecondHandSwipeFragment.this.searchKeyThree_min, SecondHandSwipeFragment.this.searchParamThree_min);
          }
          return data;
        }
      };
      AppsApplication.getInstance().addToRequestQueue(req);
    }
  }

  /**
   * Turns a JSON array into ListItem objects, adds them to the list or hands them to the adapter,
   * then advances the page and clears the loading flag.
   */
  private void convertJson(String json, boolean clearList) {
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    if (clearList) {
      // Clearing before parsing means a new search replaces the old results even if the body
      // yields no items.
      this.items.clear();
    }
    List<ListItem> temp = new ArrayList<>();
    JSONArray jsonArray = null;
    try {
      jsonArray = new JSONArray(json);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (jsonArray != null) {
      for (int i = 0; i < jsonArray.length(); i++) {
        ListItem item = null;
        try {
          JSONObject obj = (JSONObject) jsonArray.get(i);
          try {
            // Each element names its own model class in item_type, and Gson fills an instance of
            // it that must be a ListItem; an element whose class is not found or cannot be parsed
            // is skipped rather than stopping the batch.
            Class cl =Class.forName("com.melsarel.hk.model." + obj.getString("item_type"));
            Log.d(TAG,"Class : " +obj.toString() );
            Log.d(TAG,"Class c: "+ cl);
            item = (ListItem) gson.fromJson(obj.toString(), cl);
          } catch (Exception e) {
            Log.d(TAG,"Class error " );
            e.printStackTrace();
          }
        } catch (Exception e2) {
          e2.printStackTrace();
        }
        if (item != null) {
          temp.add(item);
        }
      }
    }

    Log.d(TAG,"temp " + temp);
    if (temp != null) {
      // Once the adapter exists, car parks are refiltered from the full list and other tabs pass
      // the new page to the adapter; before that, the items are stored and setUpValues builds the
      // adapter around them.
      if (this.adapter != null) {
        if (this.apiUrl.equals("car_parks/")) {
          this.items.addAll(temp);
          swtichList(this.area);
          hideDialog();
        } else {
          this.adapter.isLoaded(temp);
          hideDialog();
        }
      } else {
        this.items.addAll(temp);
        hideDialog();
        setUpValues();
      }
      // Counts pages for the next paging request; for car parks retieveItem resets it to 0 each
      // time.
      this.pageNumber++;
    } else if (this.adapter != null) {
      this.adapter.isLoaded();
      hideDialog();
    } else {
      hideDialog();
    }
    // Cleared after the batch is applied, letting the next scroll or search request go out.
    this.isLoading = false;
  }

  /**
   * Shows or hides the district bar for the region and rebuilds filtered_items in place: car-park
   * items (view type 16) are kept when the region is 0 or their district maps to it, items of view
   * type 1 always, and any other type is dropped.
   */
  private void swtichList(int area) {
    if (area == 0) {
      this.district.setVisibility(View.GONE);
      this.district_rl.setVisibility(View.GONE);
    } else {
      this.district_rl.setVisibility(View.VISIBLE);
      this.district.setVisibility(View.VISIBLE);
      // Loads the districts of the chosen region and clears the district selection, so a new
      // region starts unnarrowed.
      this.districtList = AppsApplication.getAreaDistrict(area, this.districtList);
      for (String s : this.districtList) {
        Log.d(TAG,"dis  : "+ s);
      }
      this.districtAdapter.setSelectItem(-1);
    }
    this.filtered_items.clear();
    for (ListItem item : this.items) {
      Log.d(TAG,"item.getViewType() "+ item.getViewType());
      Log.d(TAG,"Const.DrivingGuide 2" );
      if (item.getViewType() == 16) {
        SecondCarParkItem secCarParkItem = (SecondCarParkItem) item;
        if (area == 0 || AppsApplication.districtIdToArea(secCarParkItem.area) == area) {
          Log.d(TAG,"ADD guild" );
          this.filtered_items.add(item);
        }
      } else if (item.getViewType() == 1) {
        this.filtered_items.add(item);
      }
    }
    if (this.adapter != null) {
      this.adapter.reflesh();
    }
  }

  /**
   * Narrows the car-park items to one district; unlike swtichList it compares each item's area
   * field with the district id directly, since that field holds a district id.
   */
  private void switchDistrict(String district) {
    int districtId = AppsApplication.getDistrictId(district);
    this.filtered_items.clear();
    for (ListItem item : this.items) {
      if (item.getViewType() == 16) {
        SecondCarParkItem secCarParkItem = (SecondCarParkItem) item;
        if (this.area == 0 || secCarParkItem.area == districtId) {
          Log.d(TAG,"ADD guild" );
          this.filtered_items.add(item);
        }
      } else if (item.getViewType() == 1) {
        this.filtered_items.add(item);
      }
    }
    if (this.adapter != null) {
      this.adapter.reflesh();
    }
  }

  /**
   * Resets all four region buttons to the unselected look, then highlights the tapped one and
   * records its region number; any other id changes nothing.
   */
  private void changeAreaColor(int id) {
    if (id == R.id.all || id == R.id.hk || id == R.id.kl || id == R.id.nt) {
      this.all.setBackgroundColor(getColor(R.color.si_bg_selected));
      this.all.setTextColor(getColor(R.color.area_text));
      this.hk.setBackgroundColor(getColor(R.color.si_bg_selected));
      this.hk.setTextColor(getColor(R.color.area_text));
      this.kl.setBackgroundColor(getColor(R.color.si_bg_selected));
      this.kl.setTextColor(getColor(R.color.area_text));
      this.nt.setBackgroundColor(getColor(R.color.si_bg_selected));
      this.nt.setTextColor(getColor(R.color.area_text));
      switch (id) {
        case R.id.all:
          this.all.setTextColor(getColor(R.color.area_text_selected));
          this.all.setBackgroundColor(getColor(android.R.color.white));
          this.area = 0;
          break;
        case R.id.hk:
          this.hk.setTextColor(getColor(R.color.area_text_selected));
          this.hk.setBackgroundColor(getColor(android.R.color.white));
          this.area = 1;
          break;
        case R.id.kl:
          this.kl.setTextColor(getColor(R.color.area_text_selected));
          this.kl.setBackgroundColor(getColor(android.R.color.white));
          this.area = 2;
          break;
        case R.id.nt:
          this.nt.setTextColor(getColor(R.color.area_text_selected));
          this.nt.setBackgroundColor(getColor(android.R.color.white));
          this.area = 3;
          break;
      }
    }
  }

  /**
   * Only the four region buttons use this listener, so each tap re-highlights and refilters by
   * region.
   */
  public void onClick(View v) {
    int id = v.getId();
    changeAreaColor(id);
    swtichList(this.area);
  }

  /**
   * Opens the detail screen for the tapped item's view type, passing its id; other view types open
   * nothing.
   */
  private class ListOnItemClickListener implements AdapterView.OnItemClickListener {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      ListItem item = (ListItem) parent.getItemAtPosition(position);
      if (item.getViewType() == 14) {//SecondCarApi
        Intent intent = new Intent(SecondHandSwipeFragment.this.context, SecondCarDetailActivity.class);
        intent.putExtra("id", item.getId());
        SecondHandSwipeFragment.this.context.startActivity(intent);
      } else if (item.getViewType() == 15) {//SecondAccessoryApi
        Intent intent = new Intent(SecondHandSwipeFragment.this.context, SecondAccessoryDetailActivity.class);
        intent.putExtra("id", item.getId());
        SecondHandSwipeFragment.this.context.startActivity(intent);
      } else if (item.getViewType() == 16) {//SecondCarParkApi
        Intent intent = new Intent(SecondHandSwipeFragment.this.context, SecondCarParkDetailActivity.class);
        intent.putExtra("id", item.getId());
        SecondHandSwipeFragment.this.context.startActivity(intent);
      }
    }
  }
}
