/*
 * Bottom sheet of GIF edit actions, one tappable row per action, each forwarded to the matching
 * method of one listener with the sheet itself as argument. A set listener is trusted to close the
 * sheet, since a row tap with a listener does not dismiss it; with no listener every tap simply
 * dismisses. The listener is only set through create.
 */
package com.dralatra.android.fiveseconds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class EditGifBottomDialogFragment extends BottomSheetDialogFragment {

    /**
     * Held only in this field, not in the arguments bundle, so a sheet the system recreates after
     * a configuration change comes back with a null listener and each row then only dismisses.
     */
    private EditGifFragmentListener listener;

    /**
     * Used in place of the constructor; a null listener is accepted and turns every row into a
     * plain close button.
     */
    public static EditGifBottomDialogFragment create(EditGifFragmentListener listener) {
        EditGifBottomDialogFragment editGifBottomDialogFragment = new EditGifBottomDialogFragment();
        editGifBottomDialogFragment.listener = listener;
        return editGifBottomDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_edit_gif, container, false);

        TextView tvFilter = view.findViewById(R.id.tvFilter);
        TextView tvFrames = view.findViewById(R.id.tvFrames);
        TextView tvSpeed = view.findViewById(R.id.tvSpeed);
        TextView tvAnnotate = view.findViewById(R.id.tvAnnotate);
        TextView tvStickers = view.findViewById(R.id.tvStickers);
        TextView tvCrop = view.findViewById(R.id.tvCrop);
        TextView tvCancel = view.findViewById(R.id.tvCancel);

        tvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a listener the sheet stays open; the callback receives the sheet so it can
                // call dismiss once it has acted.
                if (listener != null) listener.onFilter(EditGifBottomDialogFragment.this);
                else dismiss();
            }
        });

        tvFrames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onFrames(EditGifBottomDialogFragment.this);
                else dismiss();
            }
        });

        tvSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onSpeed(EditGifBottomDialogFragment.this);
                else dismiss();
            }
        });

        tvAnnotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onAnnotate(EditGifBottomDialogFragment.this);
                else dismiss();
            }
        });

        tvStickers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onStickers(EditGifBottomDialogFragment.this);
                else dismiss();
            }
        });

        tvCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onCrop(EditGifBottomDialogFragment.this);
                else dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel follows the same rule: when a listener is set, closing the sheet is up to
                // the listener.
                if (listener != null) listener.onCancel(EditGifBottomDialogFragment.this);
                else dismiss();
            }
        });

        return view;

    }

    /**
     * One callback per row; each gets the sheet so the implementation can dismiss it, as the sheet
     * does not close itself on these taps.
     */
    public interface EditGifFragmentListener {
        void onFilter(EditGifBottomDialogFragment editGifBottomDialogFragment);
        void onFrames(EditGifBottomDialogFragment editGifBottomDialogFragment);
        void onSpeed(EditGifBottomDialogFragment editGifBottomDialogFragment);
        void onAnnotate(EditGifBottomDialogFragment editGifBottomDialogFragment);
        void onStickers(EditGifBottomDialogFragment editGifBottomDialogFragment);
        void onCrop(EditGifBottomDialogFragment editGifBottomDialogFragment);
        void onCancel(EditGifBottomDialogFragment editGifBottomDialogFragment);
    }

}
