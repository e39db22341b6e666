/*
 * Shows a grid of bundled sticker images so the user can pick one to place on a GIF, then passes
 * the GIF filename, its id and the chosen sticker's asset path on to StickerApplyActivity. The GIF
 * details arrive as intent extras in onCreate and are kept in fields so every launch can forward
 * them. The inner adapter copies each sticker from the assets into the cache directory the first
 * time its cell is drawn, then loads that cached file with Glide. When the apply screen returns
 * result code 2, this screen closes as well.
 */
package com.dralatra.android.fiveseconds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StickerChooseActivity extends BaseActivity {
    private String gifFileName;
    private long originalGifId;
    /**
     * The order of this array is the grid order. The adapter sizes the grid from its length and
     * picks each cell's file by index, and a click's position indexes the same array, so position
     * 5 becomes "stickers/animal_cat.png".
     */
    String[] imageFilenames = {
            "bubble_right.png",
            "bubble_left.png",
            "bubble_thought_right.png",
            "bubble_thought_left.png",
            "animal_1360263550.png",
            "animal_cat.png",
            "animal_paw.png",
            "food_Grape-Leaf.png",
            "food_burger.png",
            "food_cake.png",
            "food_fried-chicken.png",
            "food_fries.png",
            "food_pizza.png",
            "food_pumpkin-roe.png",
            "glasses_1.png",
            "glasses_deal_with_it.png",
            "glasses_wut.png",
            "hat_of-Santa.png",
            "hat-top.png",
            "hat.png",
            "hat_1340157332.png",
            "hat_1385029480.png",
            "hat_Ale-Hat.png",
            "hat_Anonymous-Pimp-hat.png",
            "hat_capmaker-santas-cap.png",
            "hat_blue-fedora.png",
            "hat_jdoe-Cowboy-hat.png",
            "hat_partyhat2.png",
            "hat_witchhat.png",
            "holiday_john-doe-sapin-02-xmas.png",
            "item_Umbrella-34563.png",
            "item_box.png",
            "item_camera.png",
            "item_case.png",
            "item_chest.png",
            "item_dollar-bag.png",
            "item_present.png",
            "item_alex-ab-Plane.png",
            "item_stetescope.png",
            "love_1270218256.png",
            "love_1298061811.png",
            "love_Pierced-Heart.png",
            "love_colored-tulip.png",
            "love_encircledinloveheartvalentine.png",
            "love_herz.png",
            "love_drawer-lips-2.png",
            "love_pinkfan-pink-heart.png",
            "misc_1377511851.png",
            "misc_1402503133.png",
            "misc_iglooforpenguin.png",
            "misc_raincloud.png",
            "moustache_01fmFB3.png",
            "moustache_PNG6265.png",
            "stamp_approved.png",
            "stamp_Rejected.png",
            "stamp_top_secret_stamp.png"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_choose);

        Intent intent= getIntent();
        gifFileName = intent.getStringExtra("gifFilename");
        // The id is -1 when the intent has no "id" extra, and it is forwarded unchanged to the
        // apply screen.
        originalGifId = intent.getLongExtra("id", -1);


        GridView gridView = (GridView) findViewById(R.id.sticker_choose_gridview);
        gridView.setAdapter(new ImageAdapter(this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Asset paths are relative to the assets root, so this prefix names the same
                // folder the adapter copies from.
                String filename = "stickers/" + imageFilenames[position];
                launchApplyActivity(filename);
            }
        });
    }

    public void launchApplyActivity(String filename) {
        Intent intent = new Intent(this, StickerApplyActivity.class);
        intent.putExtra("gifFilename", gifFileName);
        intent.putExtra("id", originalGifId);
        intent.putExtra("stickerFilename", filename);
        // A result is requested so that onActivityResult can react, and the request code 0 is
        // never checked there.
        startActivityForResult(intent, 0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sticker_choose, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 2 closes this screen. Any other result, including a cancel through the
        // back button, leaves the grid open for another pick.
        if (resultCode == 2) {
            finish();
        }
    }

    public class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context c) {
            this.context = c;
        }

        @Override
        public int getCount() {
            return imageFilenames.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the boxed position rather than a filename. The click listener reads
            // imageFilenames directly and does not call this.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View itemView, ViewGroup viewGroup) {
            ImageView imageView;
            // A recycled cell is reused as it is and keeps the size and padding it got when it was
            // first made. The 185 is in pixels, so the cell's size on screen depends on screen
            // density.
            if(itemView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(185, 185));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setPadding(5, 5, 5, 5);
            } else {
                imageView = (ImageView)itemView;
            }

            try {
                // Copy the sticker asset into the cache once so it can be loaded from a file.
                String path = context.getCacheDir() + "/" + imageFilenames[i];
                File f = new File(path);
                // Only an existing file is checked, so a copy cut short by an exception is
                // deleted rather than reused as if complete on later views.
                if(!f.exists()) {
                    try (InputStream is = getAssets().open("stickers/" + imageFilenames[i]);
                         FileOutputStream os = new FileOutputStream(f)) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        // read returns -1 at end of stream, which stops the loop, so the asset is
                        // copied in chunks of up to 1024 bytes.
                        while ((bytesRead = is.read(buffer)) > 0) {
                            os.write(buffer, 0, bytesRead);
                        }
                    } catch (IOException e) {
                        f.delete();
                        // Rethrowing sends the failure to the outer catch, which logs it and skips
                        // the Glide load. The cell then keeps whatever image it already showed,
                        // and because the partial file was deleted, the copy is tried again the
                        // next time the cell is drawn.
                        throw e;
                    }
                }

                // The placeholder shows until the cached file is decoded. Loading into a recycled
                // view replaces any earlier request that Glide was running for that view.
                Glide
                        .with(context)
                        .load("file://" + path)
                        .placeholder(R.drawable.no_photo)
                        .into(imageView);
            } catch (Exception e) {
                Log.e("fiveseconds", e.getMessage());
            }
            return imageView;
        }
    }

}
