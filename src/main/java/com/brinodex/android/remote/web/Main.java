/*
 * Home-screen activity that shows counts of torrents by quick status, plus label and feed totals,
 * with a rotating loader icon until the first data refresh finishes. onCreate inflates the layout,
 * caches its views in a ViewHolder and starts the loader, and onStart tints the icons. Each
 * onPostTaskDone call reads the shared ClientData from ClientStateManager and rewrites the counts.
 * On its first call only, it hides the loader, shows the counts and attaches one click listener,
 * which opens Torrents with a filter extra, or Labels or Feeds.
 */
package com.brinodex.android.remote.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.Util;
import com.brinodex.android.remote.model.ClientData;
import com.brinodex.android.remote.model.TorrentStructs;
import com.brinodex.android.remote.svg.SVG;

public class Main extends ClientDataView {
   private Animation loadAnimation = null;
   private ViewHolder holder = null;
   /**
    * Guards the one-time switch from loading state to the count display, so the loader is hidden
    * and listeners are attached only once however often data refreshes.
    */
   private boolean initLoadDone = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main);
      // Must follow setContentView, because the holder looks up views in the inflated layout, and
      // every later method reads views through it.
      holder = new ViewHolder(this);
      loadAnimation = AnimationUtils.loadAnimation(this, R.anim.rotation);
      // Reset puts the animation back at its start state before the loader begins rotating.
      loadAnimation.reset();
      startLoaderAnimation();
   }

   @Override
   public void onStart() {
      super.onStart();
      // Runs on every start, so tints are applied again whenever the activity comes back to the
      // foreground. Each row's icon is taken as child 0 of its LinearLayout, so the layout must
      // keep an ImageView first in each row.
      setImageTints();
   }

   private void setImageTints() {
      SVG.tintImage(this, R.drawable.btinc_all_torrents, (ImageView) holder.all.getChildAt(0), R.color.tintColor, R.color.white, 0.5f);
      SVG.tintImage(this, R.drawable.btinc_downloading, (ImageView) holder.dl.getChildAt(0), R.color.tintColor, R.color.white, 0.5f);
      SVG.tintImage(this, R.drawable.btinc_seeding, (ImageView) holder.seed.getChildAt(0), R.color.tintColor, R.color.white, 0.5f);
      SVG.tintImage(this, R.drawable.btinc_completed, (ImageView) holder.completed.getChildAt(0), R.color.tintColor, R.color.white, 0.5f);
      SVG.tintImage(this, R.drawable.btinc_label, (ImageView) holder.lbls.getChildAt(0), R.color.tintColor, R.color.white, 0.5f);
      SVG.tintImage(this, R.drawable.btinc_rss, (ImageView) holder.feed.getChildAt(0), R.color.tintColor, R.color.white, 0.5f);
      SVG.tintImage(this, R.drawable.btinc_loader, holder.ldr, R.color.tintColor, R.color.white, 0.25f);
   }

   @Override
   protected View getContentView() {
      return findViewById(R.id.main_page);
   }

   @Override
   protected void onMenuDisplay(Menu menu) {
   }

   @Override
   protected void onPostTaskDone() {
      // Only the first completed task switches the screen out of loading state; later calls just
      // refresh the numbers below.
      if (!initLoadDone) {
         stopLoaderAnimation();
         setupCountViews();
         initLoadDone = true;
      }
      ClientData data = ClientStateManager.getInstance().getData();
      // Passing null to getLabelCount gives the all-torrents count. The DOWN and SEED names and
      // the literal "Completed" are the same strings the click handler sends as the "filter"
      // extra, so each count matches the list it opens.
      holder.all_count.setText(Integer.toString(data.getLabelCount(null)));
      holder.dl_count.setText(Integer.toString(data.getLabelCount(TorrentStructs.QUICK_STATUS.DOWN.name)));
      holder.seed_count.setText(Integer.toString(data.getLabelCount(TorrentStructs.QUICK_STATUS.SEED.name)));
      holder.completed_count.setText(Integer.toString(data.getLabelCount("Completed")));
      // Labels and feeds show how many entries each collection holds, not how many torrents they
      // cover.
      holder.lbls_count.setText(Integer.toString(data.getLabels().size()));
      holder.feed_count.setText(Integer.toString(data.getFeeds().size()));
   }

   @Override
   protected void onUpdateModel() {
   }

   private void setupCountViews() {
      holder.all_count.setVisibility(View.VISIBLE);
      holder.dl_count.setVisibility(View.VISIBLE);
      holder.seed_count.setVisibility(View.VISIBLE);
      holder.completed_count.setVisibility(View.VISIBLE);
      holder.lbls_count.setVisibility(View.VISIBLE);
      holder.feed_count.setVisibility(View.VISIBLE);
      // One shared listener branches on the clicked view's id. It is attached only to the six row
      // layouts whose ids are tested below, so each click matches one branch.
      View.OnClickListener ocl = new View.OnClickListener() {

         @Override
         public void onClick(View view) {
            Intent intent = null;
            Util.L.d("click on " + view.getId());
            if (view.getId() == R.id.all_torrents_label) {
               // No filter extra is put here, unlike the three status rows below.
               intent = new Intent(Main.this, Torrents.class);
            }
            else if (view.getId() == R.id.downloading_label) {
               intent = new Intent(Main.this, Torrents.class);
               intent.putExtra("filter", TorrentStructs.QUICK_STATUS.DOWN.name);
            }
            else if (view.getId() == R.id.seeding_label) {
               intent = new Intent(Main.this, Torrents.class);
               intent.putExtra("filter", TorrentStructs.QUICK_STATUS.SEED.name);
            }
            else if (view.getId() == R.id.completed_label) {
               intent = new Intent(Main.this, Torrents.class);
               intent.putExtra("filter", "Completed");
            }
            else if (view.getId() == R.id.labels_label) {
               intent = new Intent(Main.this, Labels.class);
            }
            else if (view.getId() == R.id.feeds_label) {
               intent = new Intent(Main.this, Feeds.class);
            }
            startActivity(intent);
         }
      };
      holder.all.setOnClickListener(ocl);
      holder.dl.setOnClickListener(ocl);
      holder.seed.setOnClickListener(ocl);
      holder.completed.setOnClickListener(ocl);
      holder.lbls.setOnClickListener(ocl);
      holder.feed.setOnClickListener(ocl);
   }

   private void startLoaderAnimation() {
      // Clearing first means a restart replaces any running rotation instead of stacking on it.
      holder.ldr.clearAnimation();
      holder.ldr.startAnimation(loadAnimation);
   }

   private void stopLoaderAnimation() {
      // GONE also frees the loader's layout space; clearAnimation then stops the rotation.
      holder.ldr.setVisibility(View.GONE);
      holder.ldr.clearAnimation();
   }

   /**
    * Looks up each view once, so later methods never repeat findViewById. The count TextViews are
    * made visible only in setupCountViews.
    */
   static class ViewHolder {
      TextView all_count;
      TextView dl_count;
      TextView seed_count;
      TextView completed_count;
      TextView lbls_count;
      TextView feed_count;
      ImageView ldr;
      LinearLayout all;
      LinearLayout dl;
      LinearLayout seed;
      LinearLayout completed;
      LinearLayout lbls;
      LinearLayout feed;

      ViewHolder(Main ctx) {
         all_count = (TextView) ctx.findViewById(R.id.all_torrents_count);
         dl_count = (TextView) ctx.findViewById(R.id.downloading_count);
         seed_count = (TextView) ctx.findViewById(R.id.seeding_count);
         completed_count = (TextView) ctx.findViewById(R.id.completed_count);
         lbls_count = (TextView) ctx.findViewById(R.id.labels_count);
         feed_count = (TextView) ctx.findViewById(R.id.feeds_count);
         ldr = (ImageView) ctx.findViewById(R.id.torrents_loader);
         all = (LinearLayout) ctx.findViewById(R.id.all_torrents_label);
         dl = (LinearLayout) ctx.findViewById(R.id.downloading_label);
         seed = (LinearLayout) ctx.findViewById(R.id.seeding_label);
         completed = (LinearLayout) ctx.findViewById(R.id.completed_label);
         lbls = (LinearLayout) ctx.findViewById(R.id.labels_label);
         feed = (LinearLayout) ctx.findViewById(R.id.feeds_label);
      }
   }
}
