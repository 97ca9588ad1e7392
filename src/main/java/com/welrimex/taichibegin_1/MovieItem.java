/*
 * Holds one video's metadata from the config XML and its index in the grid, and redraws a grid
 * cell's download controls from the DownloadManager's current state.
 */
package com.welrimex.taichibegin_1;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MovieItem {


    public int thumbnailResId;
    public String description;
    public String time;
    public String subtitlesFile;
    public String videoFile;
    public String videoLink;
    public String videoMD5;
    public long videoSize;
    public boolean checked;
    public boolean locked;
    public int position;

    /**
     * Redraws the badge area for one of three states: not downloaded and idle shows the download
     * icon, downloading shows the percentage text, and downloaded shows the trash icon with the
     * delete label. It needs MainActivity.CurrentInstance to be set. It tags the badge with this
     * item's position so MainActivity.onClick can find the item again.
     */
    public void updateView(View v) {

        MainActivity mainActivity = MainActivity.CurrentInstance;
        DownloadManager downloadManager = mainActivity.getDownloadManager();

        ImageView downloadBadge = (ImageView) v.findViewById(R.id.download_badge);
        ImageView downloadIcon = (ImageView) v.findViewById(R.id.download_icon);
        ImageView trashIcon = (ImageView) v.findViewById(R.id.trash_icon);
        TextView downloadText = (TextView) v.findViewById(R.id.download_text);
        TextView downloadLabel = (TextView) v.findViewById(R.id.download_label);
        downloadBadge.setTag(this.position);
        downloadBadge.setClickable(true);
        downloadBadge.setOnClickListener(mainActivity);

        if (!downloadManager.isDownloaded(this)) {
            trashIcon.setVisibility(View.INVISIBLE);
            downloadLabel.setText(R.string.download);
            if (downloadManager.isDownloading(this)) {
                downloadText.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.INVISIBLE);
                downloadText.setText(downloadManager.getDownloadPercentageFor(this) + "%");
            } else {
                downloadText.setVisibility(View.INVISIBLE);
                downloadIcon.setVisibility(View.VISIBLE);
            }
        } else {
            downloadText.setVisibility(View.INVISIBLE);
            downloadIcon.setVisibility(View.INVISIBLE);
            trashIcon.setVisibility(View.VISIBLE);
            downloadLabel.setText(R.string.delete);
        }
    }
}
