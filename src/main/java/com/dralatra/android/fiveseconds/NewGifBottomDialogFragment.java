/*
 * Bottom sheet offering five choices (take a video, choose a video, choose photos, use the
 * clipboard, cancel) that forwards each tap to a listener. The listener is set only through
 * create, so an instance built any other way, including one re-created by the system through the
 * no-argument constructor, has none, and every option then just dismisses the sheet. showClipboard
 * is read once while the view is built, so it must be set before onCreateView to hide the
 * clipboard row.
 */
package com.dralatra.android.fiveseconds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class NewGifBottomDialogFragment extends BottomSheetDialogFragment {

    TextView tvTakeVideo, tvChooseVideo, tvChoosePhotos, tvChooseClipboard, tvCancel;
    private NewGifFragmentListener listener;
    /**
     * Defaults to true; setting it to false hides the clipboard option when the view is next
     * built.
     */
    Boolean showClipboard = true;

    public interface NewGifFragmentListener {
        void onTakeVideo(NewGifBottomDialogFragment dialog);
        void onChooseVideo(NewGifBottomDialogFragment dialog);
        void onChoosePhotos(NewGifBottomDialogFragment dialog);
        void onChooseClipboard(NewGifBottomDialogFragment dialog);
        void onCancel(NewGifBottomDialogFragment dialog);
    }

    /**
     * The listener is kept in a plain field, not in the fragment's arguments, so it does not
     * survive re-creation.
     */
    public static NewGifBottomDialogFragment create (NewGifFragmentListener listener)
    {
        NewGifBottomDialogFragment ngbdf = new NewGifBottomDialogFragment();
        ngbdf.listener = listener;
        return ngbdf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_gif, container, false);
        tvTakeVideo = view.findViewById(R.id.tvTakeVideo);
        tvTakeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener the sheet stays open and the listener gets the dialog so it can
                // dismiss it; without one the tap only closes the sheet.
                if (listener != null) listener.onTakeVideo(NewGifBottomDialogFragment.this);
                else dismiss();
            }
        });

        tvChooseVideo = view.findViewById(R.id.tvChooseVideo);
        tvChooseVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onChooseVideo(NewGifBottomDialogFragment.this);
                else dismiss();
            }
        });

        tvChoosePhotos = view.findViewById(R.id.tvChoosePhotos);
        tvChoosePhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onChoosePhotos(NewGifBottomDialogFragment.this);
                else dismiss();
            }
        });


        tvChooseClipboard = view.findViewById(R.id.tvChooseClipboard);
        tvChooseClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onChooseClipboard(NewGifBottomDialogFragment.this);
                else dismiss();
            }
        });
        // GONE rather than INVISIBLE, so the hidden row takes no space and the rows below move up.
        if (!showClipboard) tvChooseClipboard.setVisibility(View.GONE);

        tvCancel = view.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCancel(NewGifBottomDialogFragment.this);
                else dismiss();
            }
        });

        return view;
    }


}
