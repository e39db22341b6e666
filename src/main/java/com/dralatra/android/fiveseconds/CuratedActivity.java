/*
 * Shows a grid of curated GIF thumbnails fetched as JSON from a fixed endpoint and opens the
 * tapped one in a swipeable viewer. The adapter is built over imageResults itself, so
 * loadImageData fills that one list through the adapter and showGIF indexes the same list by grid
 * position. The list is parceled into the saved state and read back in onCreate, and a fresh fetch
 * runs only when nothing came back from it.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CuratedActivity extends BaseActivity {

    GridView gvResults;
    /**
     * Backing list that imageAdapter wraps; code that reassigns it has to rebuild the adapter for
     * the grid to follow the new list.
     */
    ArrayList<CuratedImageResult> imageResults = new ArrayList<CuratedImageResult>();
    CuratedImageResultArrayAdapter imageAdapter;
    ProgressDialog pd = null;
    AlertDialog ad = null;
    CuratedActivity myActivity;
    long downloadID = 0;
    DownloadManager downloadManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curated);
        rootView = findViewById(R.id.curated_grid);
        myActivity = this;
        setupViews();
        // A restored list skips the fetch below; restored items carry only their two URLs, so
        // their tile labels read with a null frame count and a ? size.
        if(savedInstanceState != null) {
            imageResults = savedInstanceState.getParcelableArrayList("imageResults");
        }
        imageAdapter = new CuratedImageResultArrayAdapter(this, imageResults);
        gvResults.setAdapter(imageAdapter);
        gvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showGIF(position);
            }
        });
        // Only an empty list triggers the request, so a rotation with saved results does not
        // refetch.
        if(imageResults.size() == 0)
            loadImageData(0);
        // Any exception, such as a missing action bar, is swallowed so the screen still opens.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupViews() {
        gvResults = (GridView) findViewById(R.id.gvResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putParcelableArrayList("imageResults", imageResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instate) {
        super.onRestoreInstanceState(instate);
        imageResults = instate.getParcelableArrayList("imageResults");
    }

    /**
     * Restarts the list from offset 0 and hides the keyboard; getCurrentFocus is null when no view
     * has focus, and then the keyboard is left alone.
     */
    public void onImageSearch(View v) {
        loadImageData(0);
        // Hide the soft keyboard
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if(focus != null)
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Reports the reason as a long toast, not a dialog.
     */
    public void nothingFoundDialog(String reason) {
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
    }

    // Load the curated list into the adapter
    public void loadImageData(int offset) {
        // Only offset 0 clears; other offsets do not change the request, which asks for up to 100
        // items. Clearing through the adapter also empties imageResults, its backing list, and
        // refreshes the grid.
        if(offset == 0) {
            imageResults.clear();
            imageAdapter.clear();
        }

        // The request is asynchronous; the handlers below run after this method has returned.
        AsyncHttpClient client = new AsyncHttpClient();
        Log.d("DEBUG", "BEFORE CLIENT.GET()");
        client.get("http://fiveseconds.example/5/curated.cgi?limit=100", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d("DEBUG", "BEFORE PARSING RESPONSE");
                try {
                    // Dismiss and drop any progress dialog first so onStop does not try to dismiss
                    // it again.
                    if(pd != null) {
                        pd.dismiss();
                        pd = null;
                    }
                    JSONArray imageJsonResults = null;
                    imageJsonResults = response.getJSONArray("data");
                    // Cleared again so results of overlapping requests do not stack up; addAll
                    // then refills the shared list and notifies the grid.
                    imageResults.clear();
                    // Elements missing a field are still added, with null URLs, because the
                    // CuratedImageResult constructor swallows the parse error.
                    imageAdapter.addAll(CuratedImageResult.fromJSONArray(imageJsonResults));
                    Log.d("DEBUG", imageResults.toString());
                    // An empty data array is not an error; it only shows the no-GIF message.
                    if(imageAdapter.getCount() == 0){
                        nothingFoundDialog(getApplicationContext().getResources().getString(R.string.noGIFFound));
                    }
                } catch (JSONException e) {
                    nothingFoundDialog(getApplicationContext().getResources().getString(R.string.errorProcessing));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if(pd != null) {
                    pd.dismiss();
                    pd = null;
                }
                // Network or HTTP failure gets its own message, separate from a bad response body.
                nothingFoundDialog(getApplicationContext().getResources().getString(R.string.errorReceiving));
            }
        });
    }

    /**
     * The whole list goes along with the tapped index so the viewer can page through every result;
     * each item is parceled, which keeps only its URLs.
     */
    public void showGIF(Integer position) {
        CuratedImageResult imageResult = imageResults.get(position);
        // Launch the detail view for an image
        Intent i = new Intent(this, CuratedGifActivity.class);
        i.putExtra("pos", position);
        i.putExtra("list", imageResults);
        Util.logGifView(this);
        startActivity(i);
    }

    /**
     * Dismissing here keeps dialog windows from outliving the visible activity; the references are
     * nulled so later checks skip them.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(pd != null) {
            pd.dismiss();
            pd = null;
        }
        if(ad != null) {
            ad.dismiss();
            ad = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
