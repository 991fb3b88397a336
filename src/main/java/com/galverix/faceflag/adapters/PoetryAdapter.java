/*
 * Lists poetry entries in a RecyclerView, showing each entry's description text and reporting taps
 * on it to the PoetryCallback given at construction.
 */
package com.galverix.faceflag.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galverix.faceflag.R;
import com.galverix.faceflag.entities.Poetry;
import com.galverix.faceflag.interfaces.PoetryCallback;

import java.util.List;

public class PoetryAdapter extends RecyclerView.Adapter<PoetryAdapter.MyViewHolder> {

    private List<Poetry> poetryList;
    private PoetryCallback poetryCallback;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView  txt_poetry;
        public MyViewHolder(View view) {
            super(view);
            txt_poetry = view.findViewById(R.id.txt_poetry);
        }
    }

    /**
     * The list reference is kept as given, so changes made to it elsewhere appear only after the
     * adapter is notified.
     */
    public PoetryAdapter(List<Poetry> poetryList, PoetryCallback call) {
        this.poetryList = poetryList;
        poetryCallback = call;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_poetry, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Poetry poetry = poetryList.get(position);
        holder.txt_poetry.setText(poetry.getDescription());
        // The listener captures the Poetry object bound at this position, so the callback receives
        // the entry itself rather than an index.
        holder.txt_poetry.setOnClickListener(view -> {
            poetryCallback.onPoetryClick(poetry);
        });
    }

    @Override
    public int getItemCount() {
        return poetryList.size();
    }

}
