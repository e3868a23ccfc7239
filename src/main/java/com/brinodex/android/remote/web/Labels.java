/*
 * Lists the client's labels through a LabelListAdapter that is built in onCreate and attached to
 * the list in onStart. It fills ClientDataView's hooks: onUpdateModel re-reads and re-sorts the
 * labels, getContentView returns the page root, and the menu and post-task hooks do nothing.
 */
package com.brinodex.android.remote.web;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.brinodex.android.btremote.R;

public class Labels extends ClientDataView {

    private LabelListAdapter labelListAdapter;

    private ListView lv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.labels);

        labelListAdapter = new LabelListAdapter(this, R.layout.label_item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same adapter is re-attached each time the activity becomes visible.
        setupListView();
    }

    @Override
    protected View getContentView() {
        return findViewById(R.id.labels_page);
    }

    @Override
    protected void onUpdateModel() {
        labelListAdapter.updateLabels();
    }

    @Override
    protected void onMenuDisplay(Menu menu) {

    }

    @Override
    protected void onPostTaskDone() {

    }

    private void setupListView() {
        lv = (ListView) findViewById(R.id.label_list);
        lv.setItemsCanFocus(false);

        lv.setAdapter(labelListAdapter);
    }
}
