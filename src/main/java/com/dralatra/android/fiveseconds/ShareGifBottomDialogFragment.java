/*
 * A bottom sheet with five text buttons: save, save as video, URL, file and cancel. Each button
 * forwards its tap to the matching ShareGifFragmentListener method, or dismisses the sheet when no
 * listener is set.
 */
package com.dralatra.android.fiveseconds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ShareGifBottomDialogFragment extends BottomSheetDialogFragment {

	private ShareGifFragmentListener listener;

	/**
	 * Each callback receives the sheet itself, so the listener can dismiss it or tell it apart
	 * from other sheets.
	 */
	public interface ShareGifFragmentListener {
		void onSave(ShareGifBottomDialogFragment bottomSheetFragment);
		void onSaveAsVideo(ShareGifBottomDialogFragment bottomSheetFragment);
		void onUrl(ShareGifBottomDialogFragment bottomSheetFragment);
		void onFile(ShareGifBottomDialogFragment bottomSheetFragment);
		void onCancel(ShareGifBottomDialogFragment bottomSheetFragment);
		
	}

	/**
	 * Use this and not the constructor: the listener is only set here and is not saved, so a sheet
	 * rebuilt by the system has a null listener and a tap only dismisses it.
	 */
	public static ShareGifBottomDialogFragment create(ShareGifFragmentListener aListener) {
		ShareGifBottomDialogFragment fragment = new ShareGifBottomDialogFragment();
		
		fragment.listener = aListener;
		
		return fragment;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here because the fragment returns it and the framework adds it
		// to container.
		View v = inflater.inflate(R.layout.fragment_share_gif, container, false);
		
		((TextView)(v.findViewById(R.id.tvSave))).setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		    	  // The sheet does not dismiss itself when a listener is present, so closing it is
		    	  // up to the listener.
		    	  if (listener != null) listener.onSave(ShareGifBottomDialogFragment.this);
		    	  else dismiss();
		      }
		  });
		
		((TextView)(v.findViewById(R.id.tvSaveAsVideo))).setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		    	  if (listener != null) listener.onSaveAsVideo(ShareGifBottomDialogFragment.this);
		    	  else dismiss();
		      }
		  });
		
		((TextView)(v.findViewById(R.id.tvUrl))).setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		    	  if (listener != null) listener.onUrl(ShareGifBottomDialogFragment.this);
		    	  else dismiss();
		      }
		  });

		((TextView)(v.findViewById(R.id.tvFile))).setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		    	  if (listener != null) listener.onFile(ShareGifBottomDialogFragment.this);
		    	  else dismiss();
		      }
		  });
		
		((TextView)(v.findViewById(R.id.tvCancel))).setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		    	  if (listener != null) listener.onCancel(ShareGifBottomDialogFragment.this);
		    	  else dismiss();
		      }
		  });

		return v;
	}

 }
