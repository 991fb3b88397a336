/*
 * Feeds a RecyclerView with saved image files, one card per file name in a list, each resolved
 * against a directory prefix. Binding shows the thumbnail and a relative age parsed from the file
 * name, and stores the row position as a tag on the overflow icon. The popup menu reads that tag
 * to share, view, set as wallpaper, or delete the file. Deletion is confirmed in a dialog that
 * removes the file and its list entry and notifies the adapter.
 */
package com.galverix.faceflag.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.galverix.faceflag.R;
import com.galverix.faceflag.activities.SlideActivity;
import com.galverix.faceflag.services.InitService;

import java.io.File;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.MyViewHolder> {

    private Context mContext;
    private List<String> frameList;
    /**
     * Directory prefix joined directly to each file name with no separator added, so it must
     * already end with one.
     */
    private String uri;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView  pub_date;
        private ImageView overflow;

        public MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            pub_date = view.findViewById(R.id.pub_date);
            overflow = view.findViewById(R.id.overflow);
        }
    }

    public GalleryAdapter(Context mContext, List<String> frameList, String uri) {
        this.mContext = mContext;
        this.frameList = frameList;
        this.uri = uri;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.frame_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final String fileName=frameList.get(position);
        // The part of the file name before the first dot is read as epoch milliseconds and shown
        // relative to now at seconds resolution; e.g. 1500.jpg gives 1500 ms. A name without
        // digits before its first dot makes parseLong throw.
        holder.pub_date.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(fileName.split("\\.")[0]),System.currentTimeMillis(),DateUtils.SECOND_IN_MILLIS));
        Picasso.get().load("file:///" + uri+fileName).into(holder.thumbnail);

        // The tag carries the bound position to showPopupMenu; it is refreshed whenever the row is
        // rebound, including after notifyItemRangeChanged in removeAt.
        holder.overflow.setTag(position);
        holder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(holder.overflow);
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewInSlide(uri+fileName);
            }
        });
    }

    /**
     * Showing popup menu when tapping on 3 dots
     */
    private void showPopupMenu(View view) {
        // inflate menu
        int position=(int)view.getTag();
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.frame_menu, popup.getMenu());
        // The listener keeps the position read from the tag when the menu opened, and looks up the
        // file in frameList only once an item is chosen.
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(position));
        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private int position;
        public MyMenuItemClickListener(int position){
            this.position=position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_share_frame:
                    InitService.getInstance(mContext).shareFrameWith(uri+frameList.get(position));
                    return true;
                case R.id.action_view_slide:
                    viewInSlide(uri+frameList.get(position));
                    return true;
                case R.id.action_wal_frame:
                    InitService.getInstance(mContext).setWallpaper(new File(uri+frameList.get(position)));
                    return true;
                case R.id.action_delete_frame:
                    deleteImage(uri+frameList.get(position),position);
                    return true;
                default:
            }
            // Unrecognized menu ids return false so the popup treats the click as unhandled.
            return false;
        }
    }

    private void viewInSlide(String thumbnail){
        Intent intent = new Intent(mContext, SlideActivity.class);
        intent.putExtra("thumbnail", thumbnail);
        mContext.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return frameList.size();
    }


    private void deleteImage(String imagePath,int position) {
        File imageFile = new File(imagePath);
        // A file that no longer exists on disk gets no dialog and stays in the list.
        if (imageFile.exists()) {
            removeAt(position);
        }
    }

    private void removeAt(int position) {
        AlertDialog alert = new AlertDialog.Builder(mContext)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(mContext.getString(R.string.app_name))
                .setMessage("Are you sure to delete this photo?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is deleted before the list entry is removed, because its path
                        // is built from frameList.get(position).
                        new File(uri+frameList.get(position)).delete();
                        frameList.remove(position);

                        notifyItemRemoved(position);
                        // Rebinding from the removed position to the end gives the shifted rows
                        // fresh position tags and listeners; e.g. removing row 2 of 5 rebinds the
                        // rows now at 2 and 3.
                        notifyItemRangeChanged(position, frameList.size());
                    }

                })
                .setNegativeButton("No", null)
                .create();
        alert.show();

        // getButton only returns the buttons once the dialog has been shown, so the coloring must
        // follow show().
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GREEN);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }


}
