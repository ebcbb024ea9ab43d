/*
 * Shows a list of text labels in a RecyclerView, drawing the selected row in white and the rest in
 * white with alpha 0x28. Each row's root layout carries its position as a tag; a click on a
 * non-empty label records it as selected and passes the view and position to the optional
 * callback. setSelecteditem sets the selection from outside and rebinds every row.
 */
package com.vallavio.ui.scanner;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallavio.R;

import java.util.ArrayList;

public class ScanPageAdapter extends RecyclerView.Adapter<ScanPageAdapter.DateViewHolder>{
    public interface ScanPageAdapterCallback{
        void onClick(View v,int position);
    }
    private ScanPageAdapterCallback callback;
    public void setCallback(ScanPageAdapterCallback callback){
        this.callback = callback;
    }
    /**
     * -1 means no row is selected, so every row gets the dim colour.
     */
    private int selectedItem = -1;
    private ArrayList<String> dataList = new ArrayList<>();
    public ScanPageAdapter(ArrayList<String> _dataList){
        // Copies the given labels, so later changes to the caller's list do not reach the adapter.
        dataList.addAll(_dataList);
    }
    @Override
    public ScanPageAdapter.DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_item, parent, false);
        return new DateViewHolder(view);
    }
    @Override
    public void onBindViewHolder(DateViewHolder holder, final int position) {
        String labelerDate = dataList.get(position);
        holder.item.setText(labelerDate);
        if(position == selectedItem){
            holder.item.setTextColor(Color.WHITE);
        }
        else{
            holder.item.setTextColor(Color.parseColor("#28FFFFFF"));
        }
        // The click listener reads the row position back from this tag.
        holder.rootLayout.setTag(position);
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int _selectedItem = (int)v.getTag();
                String label = dataList.get(_selectedItem);
                if(label.length() != 0){
                    // Only the field changes here; the white highlight appears on the next bind,
                    // such as after setSelecteditem.
                    selectedItem = _selectedItem;
                    if(callback != null){
                        callback.onClick(v,_selectedItem);
                    }
                }
            }
        });
    }

    public void setSelecteditem(int selecteditem) {
        this.selectedItem = selecteditem;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class DateViewHolder extends RecyclerView.ViewHolder{

        public TextView item;
        public LinearLayout rootLayout;
        public DateViewHolder(View itemView) {
            super(itemView);
            item = (TextView) itemView.findViewById(R.id.item_label);
            rootLayout = (LinearLayout)itemView.findViewById(R.id.rootlayout);
        }
    }
}
