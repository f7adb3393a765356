/*
 * Shows screen recordings in a list and offers opening, sharing and deleting them. From API 29 (Q)
 * on, rows are bound from MediaStore content Uris found by listMediaStoreVideos. Below that, they
 * are bound from Files found by listLocalVideos. The caller passes one of these lists in as
 * videos, and bindItem picks the cast by SDK level, so the list type must match the device. A row
 * tap goes to OnVideoClickListener with either a path or a Uri. The overflow menu opens, shares or
 * deletes the item, and a confirmed delete removes it from the same list and calls
 * OnUpdateDataListener.
 */
package com.rendavo.assistivetouchscreenrecorder.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.dialogs.AlertDialog;
import com.rendavo.assistivetouchscreenrecorder.models.OnDeleteFileListener;
import com.rendavo.assistivetouchscreenrecorder.utils.Constants;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    private Context context;
    private OnVideoClickListener listener;
    private OnUpdateDataListener updateListener;
    /**
     * Holds either File or Uri elements with no type check. removeFromList removes items from this
     * same list object, so the caller's list changes too.
     */
    private ArrayList<?> videos;

    public interface OnVideoClickListener {
        void onVideoClick(String path, Uri uri);
    }

    public interface OnUpdateDataListener {
        void onDataUpdated();
    }

    public VideoAdapter(Context context, ArrayList<?> videos, OnVideoClickListener listener, OnUpdateDataListener updateListener) {
        this.context = context;
        this.videos = videos;
        this.listener = listener;
        this.updateListener = updateListener;
    }

    /**
     * On confirm, a Uri is deleted through the ContentResolver and counts as deleted only when
     * exactly one row goes; any exception counts as a failure. Without a Uri, the File is deleted
     * directly. Success shows a toast and calls deleteListener. Both failure paths fall through to
     * the delete_false toast.
     */
    private void confirmDelete(final File file, final Uri uri, final OnDeleteFileListener deleteListener) {
        final AlertDialog dialog = new AlertDialog(this.context, this.context.getString(R.string.deleted), this.context.getString(R.string.msg_want_delete_this_file));
        dialog.setListener(new AlertDialog.OnDialogSelectListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                if (uri != null) {
                    boolean deleted;
                    try {
                        deleted = VideoAdapter.this.context.getContentResolver().delete(uri, null, null) == 1;
                    } catch (Exception ignored) {
                        deleted = false;
                    }
                    if (deleted) {
                        Toast.makeText(VideoAdapter.this.context, VideoAdapter.this.context.getString(R.string.deleted), Toast.LENGTH_LONG).show();
                        deleteListener.onFileDeleted();
                        return;
                    }
                } else if (file.delete()) {
                    Toast.makeText(VideoAdapter.this.context, VideoAdapter.this.context.getString(R.string.deleted), Toast.LENGTH_LONG).show();
                    deleteListener.onFileDeleted();
                    return;
                }
                // Reached when the resolver delete failed or File.delete returned false.
                Toast.makeText(VideoAdapter.this.context, VideoAdapter.this.context.getString(R.string.delete_false), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        // An exception from show() is dropped, so the delete then does nothing and reports
        // nothing.
        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    private void openWith(File file, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (uri == null) {
            intent.setDataAndType(fileUri(file), "*/*");
        } else {
            intent.setDataAndType(uri, "*/*");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.context.startActivity(Intent.createChooser(intent, this.context.getString(R.string.open_with)));
    }

    /** The file's Uri that another app may read: the FileProvider's from API 24 on. */
    private Uri fileUri(File file) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
    }

    /**
     * Same Uri choice as openWith, sent as an EXTRA_STREAM with type video/mp4 through a chooser.
     */
    private void shareVideo(File file, Uri uri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (uri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri(file));
        }
        shareIntent.setType("video/mp4");
        this.context.startActivity(Intent.createChooser(shareIntent, this.context.getResources().getText(R.string.share_using)));
    }

    /**
     * Items use ids 1, 2 and 3 for open with, share and delete. Exactly one of file and uri is
     * non-null, depending on how the row was bound.
     */
    private void showPopupMenu(final File file, final Uri uri, ImageView anchor) {
        final PopupMenu popup = new PopupMenu(this.context, anchor);
        popup.getMenu().add(0, 1, 0, R.string.open_with);
        popup.getMenu().add(1, 2, 1, R.string.share);
        popup.getMenu().add(2, 3, 2, R.string.delete);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Removes whichever value is non-null, matched through File.equals or Uri.equals, then
            // asks the listener to refresh the screen.
            private void removeFromList(File file, Uri uri) {
                if (file != null) {
                    VideoAdapter.this.videos.remove(file);
                } else {
                    VideoAdapter.this.videos.remove(uri);
                }
                VideoAdapter.this.updateListener.onDataUpdated();
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id != 1) {
                    if (id != 2) {
                        if (id == 3) {
                            // The lambda runs only after a successful delete, so a failed or
                            // cancelled delete leaves the list untouched.
                            VideoAdapter.this.confirmDelete(file, uri, () -> removeFromList(file, uri));
                        }
                    } else {
                        VideoAdapter.this.shareVideo(file, uri);
                    }
                } else {
                    VideoAdapter.this.openWith(file, uri);
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Scans the app folder under the external storage root and returns an empty list if it is
     * missing or cannot be listed. Only files named .mp4 that MediaMetadataRetriever can open are
     * kept.
     */
    public ArrayList listLocalVideos() {
        File mainFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Constants.FOLDER_NAME);
        if (!mainFolder.exists()) {
            return new ArrayList();
        }
        File[] files = mainFolder.listFiles();
        if (files == null) {
            return new ArrayList();
        }
        // Sorting by ascending last-modified time needs Comparator.comparingLong, which exists
        // only from API 24. With the reverse at the end, this gives newest first. Below 24, the
        // result is the listFiles order reversed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        }
        ArrayList<File> videoFiles = new ArrayList<>(Arrays.asList(files));
        // Keep only mp4 files that can actually be read as media
        int i = 0;
        // After a removal, i is stepped back so the i++ below lands on the element that moved into
        // that slot. For example, with [a.mp4, b.txt, c.mp4], b.txt is removed at i=1, i becomes 0
        // and then 1 again, and c.mp4 is checked next.
        while (i < videoFiles.size()) {
            if (!Utils.getFileExtension(videoFiles.get(i).getName()).equals("mp4")) {
                videoFiles.remove(i);
                i--;
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // setDataSource throws for files that are not readable media, so those files
                    // are dropped. The retriever is released in every case.
                    retriever.setDataSource(this.context, Uri.fromFile(videoFiles.get(i)));
                } catch (Exception e) {
                    videoFiles.remove(i);
                    i--;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
            i++;
        }
        Collections.reverse(videoFiles);
        return videoFiles;
    }

    /**
     * Returns null below API 29, where the relative_path column is not available. The query
     * matches either folder name anywhere in relative_path using LIKE with % on both sides, newest
     * modification first. Each _id is turned into a content Uri. A null cursor gives an empty
     * list.
     */
    public ArrayList listMediaStoreVideos() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        Cursor cursor = this.context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "relative_path"}, "relative_path LIKE ? or relative_path LIKE ?", new String[]{"%" + Constants.FOLDER_NAME + "%", "%" + Constants.ALTERNATE_FOLDER_NAME + "%"}, "date_modified DESC");
        ArrayList<Uri> videoList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                videoList.add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getInt(cursor.getColumnIndex("_id"))));
            }
            cursor.close();
        }
        return videoList;
    }

    /**
     * The cast must match the list: Uri elements from listMediaStoreVideos on API 29 and up, File
     * elements from listLocalVideos below it. A mismatch throws ClassCastException.
     */
    public void bindItem(ViewHolder holder, int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            holder.bindUri((Uri) this.videos.get(position));
        } else {
            holder.bindFile((File) this.videos.get(position));
        }
    }

    @Override
    public void onBindViewHolder(VideoAdapter.ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public VideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_video_row, parent, false);
        // Rows at odd positions are created with the selected state, so the layout can style
        // alternate rows differently. Because view type fixes this per holder, rebinding never
        // changes it.
        view.setSelected(viewType == 1);
        return new VideoAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Alternates 0 and 1: positions 0, 1, 2, 3 give types 0, 1, 0, 1.
        return position % 2;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView detailsText;
        TextView nameText;
        ImageView thumbnail;
        ImageView menuButton;

        public ViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.video_thumbnail);
            this.menuButton = itemView.findViewById(R.id.menu_button);
            this.nameText = itemView.findViewById(R.id.title);
            this.detailsText = itemView.findViewById(R.id.video_details);
            this.dateText = itemView.findViewById(R.id.video_date);
        }

        private void onUriClick(Uri uri, View v) {
            VideoAdapter.this.listener.onVideoClick(null, uri);
        }

        private void onUriMenuClick(Uri uri, View v) {
            VideoAdapter.this.showPopupMenu(null, uri, this.menuButton);
        }

        private void onFileClick(File file, View v) {
            VideoAdapter.this.listener.onVideoClick(file.getAbsolutePath(), null);
        }

        private void onFileMenuClick(File file, View v) {
            VideoAdapter.this.showPopupMenu(file, null, this.menuButton);
        }

        /**
         * Queries the Uri for all columns and fills name, details and date from the first row.
         * Each field has its own try block, so a missing or unreadable column blanks only that
         * text. The cursor is closed in finally even when a step throws.
         */
        public void bindUri( Uri uri) {
            Glide.with(VideoAdapter.this.context).load(uri).into(this.thumbnail);
            Cursor cursor = null;
            try {
                cursor = VideoAdapter.this.context.getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        this.nameText.setText(cursor.getString(cursor.getColumnIndex("_display_name")));
                    } catch (Exception e) {
                        this.nameText.setText("");
                    }
                    try {
                        String duration = Utils.formatDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                        int width = cursor.getInt(cursor.getColumnIndex("width"));
                        // Locale.US keeps ASCII digits, giving text like "1920x1080 - " followed
                        // by the formatted duration.
                        this.detailsText.setText(String.format(Locale.US, "%dx%d - %s", width, cursor.getInt(cursor.getColumnIndex("height")), duration));
                    } catch (Exception e) {
                        this.detailsText.setText("");
                    }
                    try {
                        SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
                        long dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
                        Date date = new Date();
                        // date_modified is stored in seconds
                        date.setTime(dateModified * 1000);
                        // Joins the locale's medium date with a 24-hour time taken from the same
                        // instant.
                        this.dateText.setText(String.format("%s - %s", DateFormat.getDateInstance(DateFormat.MEDIUM).format(date), dfTime.format(date)));
                    } catch (Exception e) {
                        this.dateText.setText("");
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onUriClick(uri, view);
                }
            });
            this.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onUriMenuClick(uri, view);
                }
            });
        }

        /**
         * The name comes from the file name and the date from lastModified, in milliseconds.
         * Width, height and duration are read with MediaMetadataRetriever, and the details line is
         * shown only when all three parse.
         */
        public void bindFile( File file) {
            Glide.with(VideoAdapter.this.context).load(Uri.fromFile(file)).into(this.thumbnail);
            this.nameText.setText(file.getName());
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            try {
                metadata.setDataSource(VideoAdapter.this.context, Uri.fromFile(file));
                // The duration is in milliseconds. A missing value makes parsing throw, which hides
                // the details.
                long duration = Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                int width = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                this.detailsText.setText(String.format(Locale.US, "%dx%d - %s", width, height, Utils.formatDuration(duration)));
                // Set explicitly, because a recycled row may have hidden this text for an earlier
                // file.
                this.detailsText.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // View.INVISIBLE hides the text but keeps its space in the row.
                this.detailsText.setVisibility(View.INVISIBLE);
            } finally {
                try {
                    metadata.release();
                } catch (Exception ignored) {
                }
            }
            Format formatterTime = new SimpleDateFormat("HH:mm:ss");
            Date date = new Date();
            date.setTime(file.lastModified());
            // formatterTime.format takes the raw millisecond value because DateFormat.format
            // accepts a Number as well as a Date.
            this.dateText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " - " + formatterTime.format(file.lastModified()));
            // The listeners are set again on every bind, so a recycled row acts on the file it
            // shows now.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onFileClick(file, view);
                }
            });
            this.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onFileMenuClick(file, view);
                }
            });
        }
    }
}
