/*
 * Queries the external media store for images and videos, newest first, and loads one mini
 * thumbnail per distinct file path. The thumbnails are shown in a grid whose taps toggle
 * selection. Three parallel lists (thumbnails, arrPath, typeMedia) share one index per grid cell,
 * and the adapter reads them by position. selectedPosition holds the toggled indices and drives
 * both the checkbox state and the toolbar count. Both the back and accept frames only call
 * finish().
 */
package com.vallavio.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.vallavio.R;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.widget.RTextView;

import java.util.ArrayList;

public class MediaViewActivity extends BaseCheckPinDDActivity {
    /**
     * Row count of the cursor, including rows later skipped as duplicate paths, so it can exceed
     * the number of grid cells.
     */
    private int count;
	private RTextView toolbarTitle;
	/**
	 * Index i of thumbnails, arrPath and typeMedia always describes the same file, because all
	 * three grow together inside one branch of the loading loop.
	 */
	private ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
	private ArrayList<String> arrPath = new ArrayList<String>();
	private ArrayList<Number> typeMedia = new ArrayList<Number>();
    /**
     * Holds boxed Integer positions. contains() works because an autoboxed int compares equal to
     * the stored Integer.
     */
    private ArrayList<Number> selectedPosition = new ArrayList<Number>();
    private ImageAdapter imageAdapter;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_layout);

        toolbarTitle = (RTextView) findViewById(R.id.toolbar_title_txt);
        toolbarTitle.setText("Select photos/ videos to upload");

        FrameLayout backLayout = (FrameLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        FrameLayout acceptLayout = (FrameLayout) findViewById(R.id.accept_layout);
        acceptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Columns to read from the media store
        String[] projection = { MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE};

        // The WHERE clause keeps only rows whose media type equals the image constant or the video
        // constant, which is why the loop needs only those two thumbnail branches.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE+" OR "+ MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        Uri queryUri = MediaStore.Files.getContentUri("external");

        // Then do the query
        String sortOrder = MediaStore.Images.Media.DATE_ADDED+" DESC";

        Cursor imagecursor = getContentResolver().query(

                queryUri, projection, // Which columns to return
                selection, // Images and videos only
                null,

                sortOrder // Ordering
        );

        // The ID column index is looked up once, outside the loop, because it does not change
        // between rows.
        int image_column_index = imagecursor
                .getColumnIndex(MediaStore.Files.FileColumns._ID);
        this.count = imagecursor.getCount();

        for (int i = 0; i < count; i++) {
            imagecursor.moveToPosition(i);
            int id = imagecursor.getInt(image_column_index);
            int dataColumnIndex = imagecursor
                    .getColumnIndex(MediaStore.Files.FileColumns.DATA);

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // A sample size of 4 asks the decoder for a quarter of each dimension, about one
            // sixteenth of the pixels. For example, 4000x3000 becomes 1000x750.
            bmOptions.inSampleSize = 4;
            bmOptions.inPurgeable = true;

            int mediaTypeColumnIndex = imagecursor
                    .getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
            int mediaType = imagecursor.getInt(mediaTypeColumnIndex);

            String path = imagecursor.getString(dataColumnIndex);

            // Duplicate paths are skipped. With the descending sort, the first and newest row for
            // a path is the one kept.
            if (!arrPath.contains(path)){

            if (mediaType==MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {

                // Images and videos need different thumbnail APIs, both keyed by the row's _ID.
                thumbnails.add( MediaStore.Images.Thumbnails.getThumbnail(
                        getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND,
                        bmOptions));

            } else if (mediaType==MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO){

                thumbnails.add( MediaStore.Video.Thumbnails.getThumbnail(
                        getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, bmOptions));

            }   arrPath.add(path);
            typeMedia.add(mediaType);
            }
        }

        GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
        imageAdapter = new ImageAdapter();
        imagegrid.setAdapter(imageAdapter);

        // Closing the cursor after building the adapter is fine, because every value the grid
        // needs has already been copied into the lists.
        imagecursor.close();


    }

    /**
     * Toggles a cell. A second tap on the same position removes it, and the title then shows the
     * new count, e.g. "2 selected", or the prompt text when the count reaches zero.
     */
    private void itemClicked (int position){

        if (selectedPosition.contains(position)) {

            // The Integer box is required. remove(int) would delete by index, whereas
            // remove(Object) deletes the matching value. For example, with [7] selected, remove(7)
            // by index would throw, while remove(Integer 7) empties the list.
            selectedPosition.remove(new Integer(position));
        }
        else {
            selectedPosition.add(position);
        }

        // Redrawing the whole grid is what updates the checkboxes, because getView sets each box
        // from selectedPosition.
        imageAdapter.notifyDataSetChanged();

        if (selectedPosition.size()==0)
        toolbarTitle.setText("Select photos/ videos to upload");
        else
        toolbarTitle.setText(selectedPosition.size()+" selected");

    }

	
    /**
     * Adapter over the parallel lists. getItem and getItemId both return the position itself,
     * since cells are identified only by index.
     */
    public class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ImageAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return arrPath.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("NewApi")
		public View getView(final int position, View convertView,
                            ViewGroup parent) {
        	// Screen width is read on every bind and used to make square cells a quarter of its
        	// width. For example, 1080 px gives 270x270 cells.
        	Display display = getWindowManager().getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            final int width = size.x;
            final int height = size.y;
            
            ViewHolder holder;

            // Recycled views carry their ViewHolder in the tag, so the findViewById lookups happen
            // only once per inflated cell.
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.cell_layout_view, null);
                holder.imageview = (ImageView) convertView
                        .findViewById(R.id.thumbImage);
                holder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.itemCheckBox);
                holder.videoImageView = (ImageView) convertView
                        .findViewById(R.id.ivVideo);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();

                
            }

            holder.imageview.setId(position);
            holder.checkBox.setId(position);


            // The checkbox must be set in both directions, because a recycled view may still show
            // the checked state of the position it last displayed.
            if (selectedPosition.contains(position))
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);

            // The video marker is shown or hidden on each bind for the same recycling reason. Only
            // image and video types occur, so one branch always runs.
            if (typeMedia.get(position).intValue() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                // is a photo
                holder.videoImageView.setVisibility(View.GONE);

            } else if (typeMedia.get(position).intValue() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                // is a video
                holder.videoImageView.setVisibility(View.VISIBLE);

            }


            // Listeners are attached again on each bind so they capture the current position, not
            // the one the recycled view held before.
            holder.imageview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    ImageView im = (ImageView) v;
                    int id = im.getId();

                    itemClicked(position);

                }

            });

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    CheckBox im = (CheckBox) v;
                    int id = im.getId();
                    itemClicked(position);

                }

            });

            holder.imageview.setImageBitmap(thumbnails
                    .get(position));
            holder.id = position;

            // The GridView layout params are replaced on each bind with a square of width/4 on
            // both sides.
            convertView.setLayoutParams(new GridView.LayoutParams(width / 4, width / 4));

 
            return convertView;
        }

    }

    /**
     * Caches a cell's child views so a recycled cell can be rebound without searching its layout
     * again.
     */
    class ViewHolder {
        ImageView imageview;
        CheckBox checkBox;
        ImageView videoImageView;
        int id;
    }
}
