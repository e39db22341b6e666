/*
 * Lets the user place a styled caption over an animated GIF and then passes the result on for
 * frame selection and encoding. onCreate loads the file named by the launching intent into a
 * GifImageView, sizes that view to fit the screen while keeping the image's aspect ratio, and
 * preloads ten asset typefaces. Toolbar buttons open dialogs that set the caption's text, colour,
 * font and size, and touches on the image move the caption so it centres on the finger. Saving
 * works only after text has been entered: the user answers the keep-original question,
 * FrameSelectActivity is started for a result, and the returned frame list starts a TextEncodeTask
 * that is given this activity.
 */
package com.dralatra.android.fiveseconds;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.dralatra.android.fiveseconds.task.TextEncodeTask;

import java.util.ArrayList;

public class TextActivity extends BaseActivity implements OnClickListener, OnTouchListener {

    Button font, colour, save, text, size;
    TextView text_on_image;
    private GifImageView gifImageView;
    /**
     * Ten typefaces loaded once in onCreate; tfN is both the preview face and the applied face for
     * the dialog entry fN_tv.
     */
    Typeface tf0, tf1, tf2, tf3, tf4, tf5, tf6, tf7, tf8, tf9;
    /**
     * Holds only the most recently shown dialog, because each dialog case overwrites it; onPause,
     * onStop and onActivityResult dismiss whatever it holds.
     */
    Dialog dialog;
    RelativeLayout layout;
    /**
     * Becomes true only when the text dialog's save button is pressed, even if the input was
     * empty; the save action refuses to continue while it is false.
     */
    boolean changed = false;
    private String gifFileName;
    /**
     * Defaults to -1 when the launching intent carries no "id" extra.
     */
    private long originalGifId;
    /**
     * Pixel size of the decoded image, used as the aspect ratio for sizing the view and exposed
     * through getters.
     */
    private float originalWidth, originalHeight;
    private int originalDuration;
    /**
     * Set by the yes or no answer in the save dialog just before FrameSelectActivity is started;
     * stays true if neither has been chosen.
     */
    boolean keepOriginal = true;
    /**
     * Starts empty and is replaced wholesale by the "selected" list that FrameSelectActivity
     * returns.
     */
    ArrayList<Integer> selectedFrames = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        rootView = findViewById(R.id.text_activity);
        font = (Button) findViewById(R.id.font);
        font.setOnClickListener(this);
        colour = (Button) findViewById(R.id.colour);
        colour.setOnClickListener(this);
        save = (Button) findViewById(R.id.save);
        save.setOnClickListener(this);
        text = (Button) findViewById(R.id.text);
        text.setOnClickListener(this);
        size = (Button) findViewById(R.id.size);
        size.setOnClickListener(this);
        gifImageView = (GifImageView) findViewById(R.id.iv);
        layout = (RelativeLayout) findViewById(R.id.layout);
        text_on_image = (TextView) findViewById(R.id.text_on_image);
        tf0 = Typeface.createFromAsset(getAssets(), "fonts/comicate.ttf");
        tf1 = Typeface.createFromAsset(getAssets(), "fonts/gothic.ttf");
        tf2 = Typeface.createFromAsset(getAssets(), "fonts/grasping.ttf");
        tf3 = Typeface.createFromAsset(getAssets(), "fonts/jai.ttf");
        tf4 = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");
        tf5 = Typeface.createFromAsset(getAssets(), "fonts/oldlondon.ttf");
        tf6 = Typeface.createFromAsset(getAssets(), "fonts/outwrite.ttf");
        tf7 = Typeface.createFromAsset(getAssets(), "fonts/pacifico.ttf");
        tf8 = Typeface.createFromAsset(getAssets(), "fonts/samarn.ttf");
        tf9 = Typeface.createFromAsset(getAssets(), "fonts/streetsoul.ttf");
        
        Intent i = getIntent();
        gifFileName = i.getStringExtra("gifFilename");
        originalGifId = i.getLongExtra("id", -1);
        
        // The view is filled from the path before it is sized, so the frame duration read at the
        // end of onCreate comes from the loaded file.
        gifImageView.loadFromFile(gifFileName);
        gifImageView.setOnTouchListener(this);
        
        DisplayMetrics metrics = new DisplayMetrics();
        // The display height includes the status and action bars, so those are subtracted below to
        // get the height actually available to the image.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dh = metrics.heightPixels;
        int dw = metrics.widthPixels;
        Log.d("fiveseconds", "dw = " + dw + "  dh =  " + dh);
        dh = dh - (Util.getStatusBarHeight(this) + Util.getActionBarHeight(this));

        ViewGroup.LayoutParams lp = gifImageView.getLayoutParams();
        
        Log.d("fiveseconds", "w = " + lp.width + "  h =  " + lp.height);
        // Decodes the whole image only to learn its size, then recycles it to free the pixels at
        // once; gifFileName must name an image BitmapFactory can decode, because decodeFile
        // returns null otherwise.
        Bitmap myBitMap = BitmapFactory.decodeFile(gifFileName);
        originalWidth = myBitMap.getWidth();
        originalHeight = myBitMap.getHeight();
        myBitMap.recycle();
        
        int width = (int) originalWidth;
        int height = (int) originalHeight;
        // Landscape or square images first fill the screen width; if the scaled height is too
        // tall, the box is shrunk to the available height and the width is scaled by the same
        // ratio. For example, a 400x300 image on a 1920 wide, 1000 high area gives scaledHeight
        // 1440, ratio 1.333 and a 1333x1000 box, while on a 1080x1700 area it gives 1080x810.
        if (width >= height) {
            // set width to dw
            int scaledHeight = (int) (((float) height / width) * dw);
            if (scaledHeight > dh) {
                float ratio = ((float) dw / scaledHeight);
                int newWidth = (int) ((float) dh * ratio);
                lp.width = newWidth;
                lp.height = dh;
            } else {
                lp.width = dw;
                lp.height = scaledHeight;
            }
        } else if (height > width) {
            int scaledWidth = (int) (((float) width / height) * dh);
            if (scaledWidth > dw) {
                float ratio = ((float) dh / scaledWidth);
                int newHeight = (int) ((float) dw * ratio);
                lp.width = dw;
                lp.height = newHeight;
            } else {
                lp.width = scaledWidth;
                lp.height = dh;
            }
        }
        // Writing the params back is what applies the new size; changing lp alone does not
        // re-layout the view.
        gifImageView.setLayoutParams(lp);
        Log.d("fiveseconds", "w = " + lp.width + "  h =  " + lp.height);
        
        originalDuration = (int) gifImageView.getFramesDisplayDuration();
        // getActionBar returns null when the theme has no action bar; the resulting exception is
        // swallowed, so the screen then simply has no Up button.
        try {
            ActionBar actionBar = getActionBar();
            // Turn on the Home button
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            // Do nothing
        }
        // Resets the flag after setup so that a fresh screen always has to receive text before
        // saving.
        changed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Animation restarts on every resume because onPause and onStop stop it.
        if (gifImageView!=null) {
            gifImageView.startAnimation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the tracked dialog from outliving the visible activity window.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        gifImageView.stopAnimation();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        gifImageView.stopAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // This ID represents the Home button
            NavUtils.navigateUpFromSameTask(this);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        
        // Each editing case builds a fresh untitled Dialog from a layout, wires its options to
        // change text_on_image and dismiss, shows it, and then records it in the dialog field.
        switch (v.getId()) {
        case R.id.colour:
            // Each swatch sets a fixed colour on the overlay text and closes the dialog.
            final Dialog dia_color = new Dialog(this);
            dia_color.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dia_color.setContentView(R.layout.dialog_color);
            Button color_red = (Button) dia_color.findViewById(R.id.c_red_btns);
            color_red.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTextColor(Color.parseColor("#ff0000"));
                    dia_color.dismiss();

                }
            });

            Button color_green = (Button) dia_color.findViewById(R.id.c_green_btns);
            color_green.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTextColor(Color.parseColor("#04B404"));
                    dia_color.dismiss();
                }
            });

            Button color_blue = (Button) dia_color.findViewById(R.id.c_blue_btns);
            color_blue.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTextColor(Color.parseColor("#0404B4"));
                    dia_color.dismiss();
                }
            });

            Button color_black = (Button) dia_color.findViewById(R.id.c_black_btns);
            color_black.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTextColor(Color.parseColor("#000000"));
                    dia_color.dismiss();
                }
            });
            // The white, yellow and cyan swatches are looked up as TextView, unlike the Button
            // swatches above; each still only sets a colour and closes the dialog.
            TextView color_white = (TextView) dia_color.findViewById(R.id.c_white_btns);
            color_white.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTextColor(Color.parseColor("#ffffff"));
                    dia_color.dismiss();
                }
            });

            TextView color_yellow = (TextView) dia_color.findViewById(R.id.c_yellow_btns);
            color_yellow.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTextColor(Color.parseColor("#ffff00"));
                    dia_color.dismiss();
                }
            });

            TextView color_cyan = (TextView) dia_color.findViewById(R.id.c_cyan_btns);
            color_cyan.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTextColor(Color.parseColor("#00ffff"));
                    dia_color.dismiss();
                }
            });
            dia_color.show();
            this.dialog = dia_color;
            break;
        case R.id.font:
            // Each font entry is drawn in its own typeface, so the list previews what will be
            // applied to the caption.
            final Dialog dia_font = new Dialog(this);
            dia_font.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dia_font.setContentView(R.layout.dialog_font);
            TextView f0 = (TextView) dia_font.findViewById(R.id.f0_tv);
            f0.setTypeface(tf0);
            f0.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTypeface(tf0);
                    dia_font.dismiss();
                }
            });
            TextView f1 = (TextView) dia_font.findViewById(R.id.f1_tv);
            f1.setTypeface(tf1);
            f1.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTypeface(tf1);
                    dia_font.dismiss();
                }
            });
            TextView f2 = (TextView) dia_font.findViewById(R.id.f2_tv);
            f2.setTypeface(tf2);
            f2.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTypeface(tf2);
                    dia_font.dismiss();
                }
            });
            TextView f3 = (TextView) dia_font.findViewById(R.id.f3_tv);
            f3.setTypeface(tf3);
            f3.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTypeface(tf3);
                    dia_font.dismiss();
                }
            });
            TextView f4 = (TextView) dia_font.findViewById(R.id.f4_tv);
            f4.setTypeface(tf4);
            f4.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTypeface(tf4);
                    dia_font.dismiss();
                }
            });
            TextView f5 = (TextView) dia_font.findViewById(R.id.f5_tv);
            f5.setTypeface(tf5);
            f5.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTypeface(tf5);
                    dia_font.dismiss();
                }
            });
            TextView f6 = (TextView) dia_font.findViewById(R.id.f6_tv);
            f6.setTypeface(tf6);
            f6.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTypeface(tf6);
                    dia_font.dismiss();
                }
            });
            TextView f7 = (TextView) dia_font.findViewById(R.id.f7_tv);
            f7.setTypeface(tf7);
            f7.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTypeface(tf7);
                    dia_font.dismiss();
                }
            });
            TextView f8 = (TextView) dia_font.findViewById(R.id.f8_tv);
            f8.setTypeface(tf8);
            f8.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTypeface(tf8);
                    dia_font.dismiss();
                }
            });
            TextView f9 = (TextView) dia_font.findViewById(R.id.f9_tv);
            f9.setTypeface(tf9);
            f9.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTypeface(tf9);
                    dia_font.dismiss();
                }
            });

            dia_font.show();
            this.dialog = dia_font;
            break;
        case R.id.text:
            final Dialog dia = new Dialog(this);

            dia.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dia.setContentView(R.layout.dialog_text);
            final EditText et1 = (EditText) dia.findViewById(R.id.text_dia);

            Button save_btn = (Button) dia.findViewById(R.id.save_dia);
            save_btn.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    // Copies the entry's text as a String, so later edits to the dialog do not
                    // reach the caption; setting changed here unlocks the save action.
                    text_on_image.setText(et1.getText().toString());
                    changed = true;
                    // Tells the user that the caption can now be positioned with the touch handler
                    // on the image.
                    Toast.makeText(TextActivity.this, getString(R.string.tap_or_drag), Toast.LENGTH_LONG).show();
                    dia.dismiss();
                }
            });

            dia.show();
            this.dialog = dia;
            break;
        case R.id.size:
            // The five options pass whole numbers to setTextSize, which treats them as scaled
            // pixels, so the on-screen size follows the user's font scale setting.
            final Dialog dia_size = new Dialog(this);
            dia_size.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dia_size.setContentView(R.layout.dialog_size);

            TextView s10 = (TextView) dia_size.findViewById(R.id.s10);
            s10.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTextSize(10);
                    dia_size.dismiss();
                }
            });
            TextView s20 = (TextView) dia_size.findViewById(R.id.s20);
            s20.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTextSize(20);
                    dia_size.dismiss();
                }
            });
            TextView s30 = (TextView) dia_size.findViewById(R.id.s30);
            s30.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTextSize(30);
                    dia_size.dismiss();
                }
            });
            TextView s40 = (TextView) dia_size.findViewById(R.id.s40);
            s40.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTextSize(40);
                    dia_size.dismiss();
                }
            });
            TextView s50 = (TextView) dia_size.findViewById(R.id.s50);
            s50.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    text_on_image.setTextSize(50);
                    dia_size.dismiss();
                }
            });

            dia_size.show();
            this.dialog = dia_size;
            break;
        case R.id.save:
            // With text present, the three-button alert records keepOriginal and opens
            // FrameSelectActivity for a result; cancel only closes the alert, leaving keepOriginal
            // as it was.
            if (changed) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                dialog = alertDialog.setTitle(getString(R.string.keepOriginal))
                        .setMessage(getString(R.string.keepOriginal))
                        .setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                keepOriginal = true;
                                Intent i = new Intent(TextActivity.this, FrameSelectActivity.class);
                                i.putExtra("gifFilename", gifFileName);
                                // Request code 0 is not checked in onActivityResult, which reacts
                                // to any returned Intent.
                                startActivityForResult(i, 0);

                            }
                        })
                        .setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                keepOriginal = false;
                                Intent i = new Intent(TextActivity.this, FrameSelectActivity.class);
                                i.putExtra("gifFilename", gifFileName);
                                startActivityForResult(i, 0);
                            }
                        })
                        .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                            }
                        }).show();
            } else {
                // Without text, the alert's OK button calls this same onClick with the text
                // button, which opens the text-entry dialog and replaces the tracked dialog.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                dialog = alertDialog.setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.add_some_text))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface alertDialog, final int which) {
                                TextActivity.this.onClick(text);
                            }
                        }).show();
                // When changed is true there is no break in that branch, so control reaches
                // default, which only breaks.
                break;
            }
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a returned Intent starts encoding; a back press from frame selection usually
        // returns no data, so nothing happens then.
        if (data != null) {
            // The list can be null if the returned Intent lacks a "selected" extra.
            selectedFrames = data.getIntegerArrayListExtra("selected");
            // Closes any tracked dialog, such as the keep-original alert, before encoding begins.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            // The task receives this activity, so it sees the caption view, layout, file name, id,
            // size, keepOriginal and selected frames through the getters below as they stand at
            // this moment.
            new TextEncodeTask(this).execute("");
        }
    }

    /**
     * Read-only accessors for state built in onCreate and the save flow, returning the live
     * objects and not copies.
     */
    public TextView getText_on_image() {
        return text_on_image;
    }

    public GifImageView getGifImageView() {
        return gifImageView;
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Lets outside code such as the encode task set the dialog that onPause, onStop and
     * onActivityResult will dismiss.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public RelativeLayout getLayout() {
        return layout;
    }

    public String getGifFileName() {
        return gifFileName;
    }

    public long getOriginalGifId() {
        return originalGifId;
    }

    public float getOriginalWidth() {
        return originalWidth;
    }

    public float getOriginalHeight() {
        return originalHeight;
    }

    public boolean isKeepOriginal() {
        return keepOriginal;
    }

    public ArrayList<Integer> getSelectedFrames() {
        return selectedFrames;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touch coordinates are relative to the GIF view, so the view's position in its parent is
        // added to express them in the parent's coordinates.
        int x = (int) event.getX();
        int y = (int) event.getY();
        float xOffset = gifImageView.getX();
        float yOffset = gifImageView.getY();
        int newX = (int) (x + xOffset);
        int newY = (int) (y + yOffset);
        int w = text_on_image.getWidth();
        int h = text_on_image.getHeight();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Centres the caption on the touch point. For example, a touch at (100,50) on a view
            // placed at (0,200) with an 80x40 caption puts the caption's corner at (60,230).
            text_on_image.setX(newX - (w / 2f));
            text_on_image.setY(newY - (h / 2f));
            break;
        // Move applies the same placement as down, so the caption follows the finger for the whole
        // drag.
        case MotionEvent.ACTION_MOVE:
            text_on_image.setX(newX - (w / 2f));
            text_on_image.setY(newY - (h / 2f));
            break;
        }
        Log.d("fiveseconds", "ivy=" + gifImageView.getY() + " y=" + text_on_image.getY());
        // Consuming the event, including ACTION_DOWN, is what keeps later move events coming to
        // this listener.
        return true;
    }
}
