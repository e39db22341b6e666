/*
 * Searches GIPHY for the typed query, or shows trending GIFs when the query is under three
 * characters, and lays the results out in a grid; tapping a cell opens GiphyGifActivity with the
 * whole result list and the tapped index. onCreate binds the views, restores the result list and
 * query text from saved state, wraps the list in the grid adapter, and fetches only when nothing
 * was restored. loadImageData is the single fetch path, reached from onCreate, the search button
 * handler and the keyboard's search action. Its asynchronous callbacks fill the adapter and report
 * empty or failed results as toasts, and the progress dialog field is shared between the request,
 * those callbacks and onStop.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiphySearchActivity extends BaseActivity {

    EditText etQuery;
    Button btnSearch;
    GridView gvResults;
    /**
     * The list the grid adapter is built on; onCreate replaces it with the saved copy before the
     * adapter is created.
     */
    ArrayList<GiphyImageResult> imageResults = new ArrayList<>();
    GiphyImageResultArrayAdapter imageAdapter;
    GiphySearchActivity myActivity;
    /**
     * Non-null only while a search request is pending; every place that dismisses it also sets it
     * back to null, so the callbacks and onStop never dismiss it twice.
     */
    ProgressDialog pd = null;
    AlertDialog ad = null;
    DownloadManager downloadManager = null;
    long downloadID = 0;

    private MyAnimationDrawable giphyPromoAnimationL;
    private MyAnimationDrawable giphyPromoAnimationR;

    // -----------------------------------------------------------------------------------
    // Life cycle (init, save/restore state)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giphy_search);
        rootView = findViewById(R.id.giphy_search_activity);
        myActivity = this;
        setupViews();

        if (savedInstanceState != null) {
            imageResults = savedInstanceState.getParcelableArrayList("imageResults");

            etQuery.setText(savedInstanceState.getString("editText"));
        }

        // The adapter must exist before loadImageData runs, because that method clears it when the
        // offset is 0.
        imageAdapter = new GiphyImageResultArrayAdapter(this, imageResults);
        gvResults.setAdapter(imageAdapter);

        gvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showGIF(position);
            }
        });

        // Fetches only when nothing was restored, so a rotation keeps the shown results without a
        // new request.
        if (imageResults.size() == 0) {
            loadImageData(0);
        }
        giphyPromoAnimationL = new MyAnimationDrawable();
        giphyPromoAnimationR = new MyAnimationDrawable();
        // Both promo animations loop instead of stopping after one pass.
        giphyPromoAnimationL.setOneShot(false);
        giphyPromoAnimationR.setOneShot(false);

        //Display the back arrow on the action bar which returns control to the main screen
        try
        {
            // getActionBar() can return null under a theme without an action bar; any exception is
            // ignored so the screen still opens.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e)
        {
        }

        etQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key starts a fresh search like the button does; other
                // actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    loadImageData(0);
                    return true;
                }
                return false;
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    /**
     * The home item is the up arrow enabled in onCreate; NavUtils returns to the parent activity
     * declared in the manifest.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupViews() {

        etQuery = (EditText) findViewById(R.id.etQuery);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        gvResults = (GridView) findViewById(R.id.gvResults);
    }

    /**
     * Saves the results and query text under the same keys that onCreate and
     * onRestoreInstanceState read back.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("imageResults", imageResults);
        outState.putString("editText", etQuery.getText().toString());
    }

    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        imageResults = savedState.getParcelableArrayList("imageResults");

        etQuery.setText(savedState.getString("editText"));
    }

    // ------------------------------------------------------------------------------------------------------------------------
    // Search GIPHY specific methods

    public void onImageSearch(View v) {
        loadImageData(0);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The query field's window token is there even when no view has focus.
        imm.hideSoftInputFromWindow(etQuery.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Shows the message as a long toast, not as a dialog.
     */
    public void nothingFoundDialog(String textNothingFound) {
        Toast.makeText(this, textNothingFound, Toast.LENGTH_LONG).show();
    }


    public void loadImageData(int customOffset) {
        // Offset 0 means a new search, so both the list and the adapter are emptied before the
        // request.
        if (customOffset == 0) {
            imageResults.clear();
            imageAdapter.clear();
        }
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(etQuery.getWindowToken(), 0);

        AsyncHttpClient client = new AsyncHttpClient();

        String query = etQuery.getText().toString();
        // Uri.encode percent-encodes the query, so "funny cat" is sent as "funny%20cat".
        String url = "https://api.giphy.com/v1/gifs/search?api_key=YOUR_GIPHY_API_KEY&limit=100&q=" + Uri.encode(query);

        // Only queries of three or more characters search and show the blocking progress dialog:
        // "cat" searches, while "ca" or an empty field loads trending GIFs without a dialog.
        if (query.length() > 2) {
            pd = new ProgressDialog(this);
            pd.setTitle(getApplicationContext().getResources().getString(R.string.searching));
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            Map<String, String> params = new HashMap<String, String>();
            params.put("q", query);
            logEvent("Giphy Search");
        } else {
            url = "https://api.giphy.com/v1/gifs/trending?api_key=YOUR_GIPHY_API_KEY&limit=100";
        }


        Log.d("fiveseconds", "BEFORE CLIENT.GET()");
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("fiveseconds", "BEFORE PARSING RESPONSE");
                JSONArray jsonImageResults = null;
                try {
                    // Dismissed first, so the dialog closes even when parsing then fails.
                    if (pd != null) {
                        pd.dismiss();
                        pd = null;
                    }
                    // A response without a "data" array throws here and is reported as a
                    // processing error.
                    jsonImageResults = response.getJSONArray("data");
                    imageResults.clear();
                    imageAdapter.addAll(GiphyImageResult.fromJSONArray(jsonImageResults));
                    Log.d("DEBUG", imageResults.toString());

                    // The check uses the adapter's count, so an empty "data" array shows the
                    // no-GIF toast.
                    if (imageAdapter.getCount() == 0) {
                        nothingFoundDialog(getApplicationContext().getResources().getString(R.string.noGIFFound));
                    }

                } catch (JSONException e) {
                    nothingFoundDialog(getApplicationContext().getResources().getString(R.string.errorProcessing));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // Network or HTTP failures close the dialog the same way as success, then show a
                // receiving error.
                if (pd != null) {
                    pd.dismiss();
                    pd = null;
                }
                nothingFoundDialog(getApplicationContext().getResources().getString(R.string.errorReceiving));
            }
        });
    }

    /**
     * Starts the left promo animation when posted, and does nothing if the animation is not set.
     */
    class StarterL implements Runnable {
        public void run() {
            if (giphyPromoAnimationL != null) {
                giphyPromoAnimationL.start();
            }
        }
    }

    class StarterR implements Runnable {
        public void run() {
            if (giphyPromoAnimationR != null) {
                giphyPromoAnimationR.start();
            }
        }
    }


    public void showGIF(Integer position) {

        GiphyImageResult imageResult = imageResults.get(position);

        Intent intent = new Intent(this, GiphyGifActivity.class);
        // The viewer receives the full result list along with the tapped index, not a single
        // result.
        intent.putExtra("pos", position);
        intent.putExtra("list", imageResults);

        Util.logGifView(this);
        startActivity(intent);
    }

    /**
     * Closes any open dialog so none stays attached to a window that is leaving the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        if (ad != null) {
            ad.dismiss();
            ad = null;
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        Util.logGifView(this);

    }
}
