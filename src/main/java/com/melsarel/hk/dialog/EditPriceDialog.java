/*
 * Lets the user edit an item's price and whether it is sold, then posts both to a server endpoint
 * chosen by the caller. The launching intent supplies the title, the current price, the item id,
 * the API type and the sold state. onCreate reads them, fillLayout binds the views, and
 * setupValues fills them in, closing at once when any required value is missing. On confirm,
 * submit parses the price, shows a blocking progress dialog and queues a Volley POST. A reply
 * without an error opens UpLoadSuccessDialog and returns RESULT_OK, while an error reply is shown
 * as a toast.
 */
package com.melsarel.hk.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.model.ErrorMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditPriceDialog  extends FragmentActivity implements View.OnClickListener{
    public static final String EDIT_PRICE_TITLE = "EDIT_PRICE_TITLE";
    public static final String SELLING_PRICE = "SELLING_PRICE";
    public static final String SELLING_STAGE = "SELLING_STAGE";
    public static final String ITEM_ID = "ITEM_ID";
    public static final String API_TYPE = "API_TYPE";
    public static final int EditPriceDialog_Request_Code = 85;
    private static final String TAG = EditPriceDialog.class.getSimpleName();
    Context context;
    public ProgressDialog progressDialog;
    TextView title;
    EditText price;

    String title_string = "";
    /**
     * Holds the price from the intent, or -1 when that extra is absent; submit overwrites it with
     * the parsed value before the request reads it.
     */
    int original_price = 0;
    int id = -1;
    String api_type = "";
    boolean selling_stage = false;

    Spinner sold_or_not;
    List<String> selling_stage_list;
    ArrayAdapter selling_stage_adapter;

    ImageView confirm_btn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_editprice);
        context = this;
        Intent intent = getIntent();
        if (intent != null) {
            title_string = intent.getStringExtra(EDIT_PRICE_TITLE);
            // -1 doubles as the missing marker that setupValues checks, so a real price of -1 also
            // closes the dialog.
            original_price = intent.getIntExtra(SELLING_PRICE, -1);
            api_type = intent.getStringExtra(API_TYPE);
            selling_stage = intent.getBooleanExtra(SELLING_STAGE, false);
            id = intent.getIntExtra(ITEM_ID, -1);
        }

        Log.d(TAG, "title_string " + title_string);
        Log.d(TAG, "original_price" + original_price);
        Log.d(TAG, "api_type" + api_type);
        Log.d(TAG, "selling_stage" + selling_stage);
        Log.d(TAG, "id" + id);

        fillLayout();
        setupValues();
    }

    private void fillLayout() {

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the back key cannot dismiss the spinner while a request is in flight;
        // only hideDialog removes it.
        progressDialog.setCancelable(false);
        title = (TextView) findViewById(R.id.title);
        price = (EditText) findViewById(R.id.price);
        sold_or_not = (Spinner) findViewById(R.id.sold_or_not);
        confirm_btn = (ImageView) findViewById(R.id.confirm_btn);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
    }

    private void setupValues() {

        // Any missing or empty extra ends the activity instead of filling the form with the -1 or
        // empty defaults.
        if (TextUtils.isEmpty(title_string) || TextUtils.isEmpty(api_type) || original_price == -1 || id == -1) {
            finish();
        } else {
            title.setText(title_string);
            price.setText(Integer.toString(original_price));

            // Position 0 of this array means sold and position 1 means not sold, matching the
            // selection below and the check in submit.
            selling_stage_list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.second_sold_string_list)));
            selling_stage_adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, selling_stage_list);
            selling_stage_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sold_or_not.setAdapter(selling_stage_adapter);

            if (selling_stage) {
                sold_or_not.setSelection(0);
            } else {
                sold_or_not.setSelection(1);
            }
        }
    }

    private void submit() {
        showDialog();
        // Spinner position 0 maps to true and any other position to false; the copy into a final
        // local lets the anonymous request read it when Volley builds the body.
        boolean sold;
        if (sold_or_not.getSelectedItemPosition() == 0) {
            sold = true;
        } else {
            sold = false;
        }
        final boolean finalSold = sold;

        String priceString = price.getText().toString();
        Log.d(TAG, "sold " + sold);
        Log.d(TAG, "sold_or_not.getSelectedItemPosition() == 0" + sold_or_not.getSelectedItemPosition());

        try {
            // Overwrites the field so getParams sends the edited value; an empty field, a decimal
            // such as 12.5, or a value beyond int range throws and lands in the catch.
            original_price = Integer.parseInt(priceString);
        } catch (Exception e) {
            // a price that is not a whole number in range is not sent: the user is asked to fix it
            price.setError(getString(R.string.price_error));
            hideDialog();
            return;
        }

        // The URL path is built from api_type and id, e.g. api_type car with id 7 gives
        // car/update/7.
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/" + api_type + "/update/" + id, new Response.Listener<String>() {
            @Override
            public void onResponse(String message) {
                Log.d(TAG, "message  " + message);

                // A null or empty body only hides the spinner, leaving the form open with no
                // message.
                if (message != null && message.length() > 0)    {
                    ErrorMessage errorMessage = null;

                    try {
                        // A body that does not parse as ErrorMessage leaves errorMessage null and
                        // is treated as success below.
                        errorMessage = new Gson().fromJson(message, ErrorMessage.class);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                    // A non-empty error field is shown as a toast and keeps the form open for
                    // another try; anything else counts as success.
                    if (errorMessage != null && errorMessage.error != null && errorMessage.error.length() != 0)   {
                        Toast.makeText(context, errorMessage.error, Toast.LENGTH_SHORT).show();
                    }   else    {
                        Intent intent = new Intent(context, UpLoadSuccessDialog.class);
                        intent.putExtra(UpLoadSuccessDialog.UPLOAD_TITLE, getString(R.string.police_upload_finished));
                        startActivity(intent);
                        Intent returnIntent = new Intent();
                        // The result intent carries no extras; RESULT_OK alone signals that the
                        // update went through.
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }

                }

                hideDialog();


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network and HTTP failures only remove the spinner, leaving the form as it was
                // with no message.
                hideDialog();
            }

        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", Const.Token);
                // The int is sent in double form, so a price of 120 is posted as 120.0.
                map.put("price", Double.toString(original_price));
                map.put("sold", Boolean.toString(finalSold));


                return map;
            }
        };


        AppsApplication.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {

            case R.id.cancel_btn:
                finish();
                break;

            case R.id.confirm_btn:
                submit();
                break;
        }
    }

    public void showDialog() {
        // The isShowing guard skips a second show; the custom layout is set after show because
        // ProgressDialog installs its own content when it is first shown.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
            progressDialog.setContentView(R.layout.view_progress_dialog);
        }
    }

    public void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
