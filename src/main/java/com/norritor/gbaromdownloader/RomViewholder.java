/*
 * Holds references to one rom row's cover image, name text, download button and progress bar,
 * found once by id in the inflated item view. RomAdapter then binds each row through these getters
 * without looking the views up again, and reuses the holder as rows recycle.
 */
package com.norritor.gbaromdownloader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class RomViewholder extends RecyclerView.ViewHolder {

   private ImageView coverArt;
   private TextView romName;
   private ImageButton downloadButton;
   private ProgressBar progressBar;

    public RomViewholder(View itemView) {
        super(itemView);

        coverArt = itemView.findViewById(R.id.coverArt);
        romName = itemView.findViewById(R.id.romName);
        downloadButton = itemView.findViewById(R.id.download);
        progressBar = itemView.findViewById(R.id.progressBar);
    }

    public ImageButton getDownloadButton() {
        return downloadButton;
    }

    public ImageView getCoverArt() {
        return coverArt;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getRomName() {
        return romName;
    }
}
