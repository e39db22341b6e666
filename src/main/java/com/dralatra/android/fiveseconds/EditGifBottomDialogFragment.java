package com.dralatra.android.fiveseconds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class EditGifBottomDialogFragment extends BottomSheetDialogFragment {

    private EditGifFragmentListener listener;

    public static EditGifBottomDialogFragment create(EditGifFragmentListener listener) {
        EditGifBottomDialogFragment editGifBottomDialogFragment = new EditGifBottomDialogFragment();
        editGifBottomDialogFragment.listener = listener;
        return editGifBottomDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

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
                listener.onFilter(EditGifBottomDialogFragment.this);
            }
        });

        tvFrames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFrames(EditGifBottomDialogFragment.this);
            }
        });

        tvSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSpeed(EditGifBottomDialogFragment.this);
            }
        });

        tvAnnotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAnnotate(EditGifBottomDialogFragment.this);
            }
        });

        tvStickers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onStickers(EditGifBottomDialogFragment.this);
            }
        });

        tvCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCrop(EditGifBottomDialogFragment.this);
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel(EditGifBottomDialogFragment.this);
            }
        });

        return view;

    }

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
