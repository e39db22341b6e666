package com.dralatra.android.fiveseconds;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Launch screen that immediately opens the gallery.
 */
public class SplashActivity extends BaseActivity {

   // allow vector drawables to be loaded from resources
   static {
       AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // This screen leaves the back stack, so back from the gallery leaves the app.
      startGalleryActivity();
      finish();
   }

   // Start the gallery screen
   private void startGalleryActivity() {
      final Intent intent = new Intent(this, GalleryActivity.class);
      startActivity(intent);
   }
}
