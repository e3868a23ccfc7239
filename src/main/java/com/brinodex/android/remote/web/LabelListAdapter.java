/*
 * Shows the client's labels as rows with a tinted label icon, the name and its torrent count taken
 * from ClientStateManager. Clicking a row opens Torrents filtered by that label. getView reads
 * rows from its own copy, lbls, which updateLabels refills and sorts case-insensitively before
 * telling the list to redraw. The superclass is given the label list from ClientStateManager, so
 * row positions assume both lists hold the same labels.
 */
package com.brinodex.android.remote.web;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.Util;
import com.brinodex.android.remote.model.Label;
import com.brinodex.android.remote.svg.SVG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class LabelListAdapter extends ArrayAdapter<Label> {

    public static class LabelViewHolder {
        public ImageView state =null;
        public TextView name = null;
        public TextView count = null;
    }

    /**
     * Sorted copy that getView indexes by position; it is refilled only by updateLabels, which
     * runs from the constructor and from Labels.onUpdateModel.
     */
    private ArrayList<Label> lbls = new ArrayList<Label>();

    public LabelListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId, ClientStateManager.getInstance().getData().getLabels());
        updateLabels();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        LabelViewHolder holder;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.label_item, null);

            holder = new LabelViewHolder();
            holder.state = (ImageView) v.findViewById(R.id.label_item_state);
            holder.name = (TextView) v.findViewById(R.id.label_item_name);
            holder.count = (TextView) v.findViewById(R.id.label_count);

            v.setTag(holder);
        } else {
            holder = (LabelViewHolder) v.getTag();
        }

        final Label l = lbls.get(position);

        holder.name.setText(l.name);
        // The count is looked up by name each time a row is bound, so redrawn rows show the
        // current count.
        holder.count.setText(Integer.toString(ClientStateManager.getInstance().getData().getLabelCount(l.name)));

        // Unlike the file list, the icon is tinted on every bind, not just on inflation.
        SVG.tintImage(getContext(), R.drawable.btinc_label,
                holder.state, R.color.tintColor, R.color.white, .5f);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), Torrents.class);
                // The label name travels to Torrents in the "filter" extra.
                i.putExtra("filter", l.name);
                view.getContext().startActivity(i);
            }
        });

        return v;
    }

    public void updateLabels() {
        lbls.clear();
        lbls.addAll(ClientStateManager.getInstance().getData().getLabels());
        // Lowercased names are compared, so "beta" sorts before "Gamma"; Collections.sort is
        // stable, so names that differ only in case keep their fetched order.
        Collections.sort(lbls, new Comparator<Label>() {
            @Override
            public int compare(Label l1, Label l2) {
                Util.L.d(l1.name + " - " + l2.name);
                return l1.name.toLowerCase().compareTo(l2.name.toLowerCase());
            }
        });

        // Triggers a redraw so rows pick up the new order.
        notifyDataSetChanged();
    }

}
