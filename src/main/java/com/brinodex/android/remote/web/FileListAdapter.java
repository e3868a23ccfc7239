/*
 * Adapts an array of files to downloads_item rows. Each row shows the file name, the file length
 * formatted by Util.ByteUnit, and a tinted play icon that opens the file through Util.viewFile.
 * Rows are recycled through a FileViewHolder stored as the view's tag, so the child views are
 * looked up only once per inflated row.
 */
package com.brinodex.android.remote.web;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.Util;
import com.brinodex.android.remote.svg.SVG;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

class FileListAdapter extends ArrayAdapter<File> {

    public static class FileViewHolder {
        public TextView name = null;
        public TextView desc = null;
        public ImageView action = null;
    }

    public FileListAdapter(Context context, int textViewResourceId, File[] items) {
        // The array is copied into a new ArrayList because Arrays.asList returns a fixed-size
        // list, and ArrayAdapter's add or remove would then throw UnsupportedOperationException; a
        // null array throws NullPointerException here.
        super(context, textViewResourceId, new ArrayList<File>(Arrays.asList(items)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        FileViewHolder holder;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.downloads_item, null);
            holder = new FileViewHolder();
            holder.name = (TextView) v.findViewById(R.id.download_item_name);
            holder.desc = (TextView) v.findViewById(R.id.download_item_desc);
            holder.action = (ImageView) v.findViewById(R.id.download_item_action);

            // Tinting happens only when a row is first inflated; recycled rows keep the icon they
            // already have.
            SVG.tintImage(getContext(), R.drawable.btinc_play,
                    holder.action, R.color.tintColor, R.color.white, .5f);

            v.setTag(holder);
        } else {
            holder = (FileViewHolder) v.getTag();
        }

        final File file = getItem(position);

        holder.name.setText(file.getName());
        holder.desc.setText(Util.ByteUnit.getVal(file.length(), ""));

        final FileListAdapter adapter = this;

        // The listener is replaced on every bind, so a recycled row opens the file at its current
        // position rather than the one it was first built for.
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the file name is passed on, not its full path.
                Util.viewFile(adapter.getContext(), file.getName());
            }
        });

        return v;
    }

}
