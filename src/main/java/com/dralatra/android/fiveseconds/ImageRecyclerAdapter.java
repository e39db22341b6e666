package com.dralatra.android.fiveseconds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows the frames of a HasFrameActivity, which can be reordered by drag and checked by tap;
 * positionList maps each display position to a frame index.
 */
public class ImageRecyclerAdapter extends RecyclerView.Adapter<ImageRecyclerAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    private ArrayList<Integer> positionList = new ArrayList<>();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private SparseBooleanArray itemStateArray = new SparseBooleanArray();
    Context mContext;

    private boolean allowDrag = false;

    public boolean isAllowDrag() {
        return allowDrag;
    }

    public void setAllowDrag(boolean allowDrag) {
        this.allowDrag = allowDrag;
    }

    public void addToPositionList(int position)
    {
        positionList.add(position);
    }
    // the context must be a HasFrameActivity that supplies the frames
    public ImageRecyclerAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        HasFrameActivity frameActivity = (HasFrameActivity) mContext;

        for (int i = 0; i < frameActivity.getFrameCount(); i++) {
            positionList.add(i);
        }
    }


    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_photo, parent, false);
        return new ViewHolder(view);
    }

    // binds the frame image and checked state to each item
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {


        HasFrameActivity frameActivity = (HasFrameActivity) mContext;
        // The display position is mapped through positionList, so after frames are reordered each
        // row still shows the frame the user moved there.
        holder.imageView.setImageBitmap(frameActivity.getFrame(positionList.get(position)));

        // Checked state is kept by frame index, so it follows a frame that is dragged, and a
        // recycled view must be reset in both branches.
        if (itemStateArray.get(positionList.get(position))) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(true);
        } else {
            holder.checkbox.setVisibility(View.INVISIBLE);
            holder.checkbox.setChecked(false);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder, View.OnClickListener {
        public ImageView imageView;

        public CheckBox checkbox;


        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.frame_image);
            itemView.setOnClickListener(this);
            checkbox = itemView.findViewById(R.id.frame_checkbox);
        }

        @Override
        public void onClick(View v) {
            // A tap toggles the checked state of the frame at that position, and the listener is
            // told after the state has changed.
            int frame = positionList.get(getAdapterPosition());
            if (!itemStateArray.get(frame, false)) {
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setChecked(true);
                itemStateArray.put(frame, true);
            } else {
                checkbox.setVisibility(View.INVISIBLE);
                checkbox.setChecked(false);
                itemStateArray.put(frame, false);
            }

            if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.RED);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }


    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The count comes from the activity, so it must match the size of positionList or
        // onBindViewHolder goes out of range.
        return ((HasFrameActivity) mContext).getFrameCount();
    }


    // current order of the frame indices
    public ArrayList<Integer> getPositionList() {
        // This is the live list rather than a copy, so callers see every later move.
        return positionList;
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public void onItemDismiss(int position) {
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves the entry too, so that positionList matches the new on-screen order. Example:
        // [0,1,2] with a move from 0 to 2 becomes [1,2,0].
        notifyItemMoved(fromPosition, toPosition);

        Integer tmp = positionList.remove(fromPosition);
        positionList.add(toPosition, tmp);
    }


    public interface HasFrameActivity {
        Bitmap getFrame(int index);

        int getFrameCount();
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return itemStateArray;
    }

}
