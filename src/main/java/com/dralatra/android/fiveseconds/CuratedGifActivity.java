/*
 * Pages through the curated GIFs handed over by the grid, one ExternalGifFragment per item,
 * starting at the tapped index. The list and start index arrive as intent extras; the pager
 * adapter reads the list for its page count and for each page's full-size URL, so the list has to
 * be in place before the adapter is set. position follows whichever page the user settles on.
 */
package com.dralatra.android.fiveseconds;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class CuratedGifActivity extends AppCompatActivity {
    private static final int    CONTENT_VIEW_ID = 10101010;
    GifPagerAdapter gifPagerAdapter;
    ViewPager vpPager = null;
    ExternalGifFragment gifFragment = null;
    Integer position = null;
    ArrayList<CuratedImageResult> imageResults = null;
    private AlertDialog framesAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_curated_gif);
        Intent intent = getIntent();
        // A missing extra gives -1, which ViewPager clamps to the first page when it is set below.
        position = intent.getIntExtra("pos", -1);
        // Without a list extra this is null and the adapter fails on its first getCount.
        imageResults = intent.getParcelableArrayListExtra("list");
        vpPager = (ViewPager) findViewById(R.id.gif_pager);
        gifPagerAdapter = new GifPagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(gifPagerAdapter);
        vpPager.setCurrentItem(position);
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps position current as the user swipes between pages.
                position = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {}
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(framesAlertDialog != null)
            framesAlertDialog.dismiss();
    }

    public void btnSaveClick(View v) {

    }

    /**
     * FragmentPagerAdapter calls getItem only when it has no fragment for a position yet, so each
     * page is built once and kept by the fragment manager.
     */
    class GifPagerAdapter extends FragmentPagerAdapter {
        public GifPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            ExternalGifFragment gf = new ExternalGifFragment();
           String gifUrl = imageResults.get(position).getFullUrl();
            Bundle args = new Bundle();
            args.putString("url", gifUrl);
            gf.setArguments(args);
            gf.setVpPager(vpPager);
            // gifFragment ends up as the most recently built page, which, because neighbouring
            // pages are built ahead, is not necessarily the one on screen.
            gifFragment = gf;
            return gifFragment;
        }

        @Override
        public int getCount() {
            return imageResults.size();
        }
    }

}
