/*
 * Cursor-backed list adapter that shows cloud files and folders in a sticky-header list, grouped
 * by the upper-cased first letter of each name. newView inflates a row and tags it with a
 * ViewHolder. bindView hands that holder the current sync snapshot and lets it rebuild a CloudFile
 * from the cursor through the provider CloudProviderFactory picks, then highlights the row
 * matching mSelectedFile. Callers set progress, maxValue and syncingFolderID and then call
 * folderIsBeingSynced, which snapshots them and redraws the list. Subclasses can change the row
 * layout and holder type through getLayoutId and buildProvider.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.googledrive.GoogleDriveCloudProvider;
import com.vallavio.ui.activity.HandleFileActivity;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.policysync.PolicySync;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.Utils;
import com.vallavio.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FileListAdapter extends CursorAdapter implements StickyListHeadersAdapter  {

	private LayoutInflater mLayoutInflater;

	/**
	 * progress, maxValue and syncingFolderID are raw inputs read only by folderIsBeingSynced;
	 * setting them alone changes no row.
	 */
	public int progress;
	public int maxValue;
	public String syncingFolderID; 

	/**
	 * Snapshot of one folder's sync progress, drawn as a bar plus "progress/max" text on the row
	 * whose file id equals fileID.
	 */
	public class SyncFolder {
		public String fileID;
		public int progress;
		public int maxValue;
	}
	
	/**
	 * Null when no folder sync is shown; bindView copies this reference into every holder it
	 * binds.
	 */
	public SyncFolder syncingFolder;
	
    /**
     * The row whose file id equals this file's id gets a light gray background; null means no row
     * is highlighted.
     */
    public CloudFile mSelectedFile = null;

	public CloudFile mParentFolder;

	public CloudProvider mCloudProvider;
	
	/**
	 * Starts with no cursor and no flags, so the list stays empty until a cursor is supplied, and
	 * with no sync snapshot.
	 */
	public FileListAdapter(Context ctx){
		super(ctx, null, 0);
		mLayoutInflater = LayoutInflater.from(ctx);
		syncingFolder = null;
		syncingFolderID = null;
	}

	/**
	 * Builds a new SyncFolder from the three public fields when syncingFolderID is set, otherwise
	 * clears the snapshot. For example, progress 3, maxValue 10 and id "X" give a snapshot that
	 * later shows "3/10" on folder X.
	 */
	public void folderIsBeingSynced() {
		if (syncingFolderID != null) {
			syncingFolder = new SyncFolder();
			syncingFolder.maxValue = maxValue;
			syncingFolder.progress = progress;
			syncingFolder.fileID = syncingFolderID;
		}
		else 
			syncingFolder = null;
		
		// Rebinding is needed because holders receive the snapshot only in bindView.
		notifyDataSetChanged();
	}
	
	/**
	 * Fixed to Online in this class.
	 */
	public HandleFileActivity.WorkingScreenState isOfflineFiles() {
		return HandleFileActivity.WorkingScreenState.Online;
	}
	
	/**
	 * Relies on the tag set in newView. The snapshot must be assigned before populateView, because
	 * populateProperties reads it while filling the row.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder v = (ViewHolder)view.getTag();
		v.syncingFolder = syncingFolder;
		v.populateView(cursor);
		
	    if (mSelectedFile != null) {
            if (v.file.getFileId().equals(mSelectedFile.getFileId())) {
            	v.item.setBackgroundColor(Color.LTGRAY);
            } else {
            	// Every non-selected row is reset to white, because a recycled row would otherwise
            	// keep the gray it had while showing the selected file.
            	v.item.setBackgroundColor(Color.WHITE);
            }            
        } else {
        	v.item.setBackgroundColor(Color.WHITE);
        }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates against the parent without attaching, so the parent's layout params apply while
		// the list adds the row itself.
		View v = mLayoutInflater.inflate(getLayoutId(), parent, false);
		v.setTag(buildProvider(v, context));
		return v;
	}
	
	protected ViewHolder buildProvider(View v, Context ctx) {
		return new ViewHolder(v, ctx);
	}
	
	protected int getLayoutId() {
		return R.layout.item_file;
	}


	
	/**
	 * Builds a plain CloudFile from the row only to find the owning provider, then lets that
	 * provider build the full file. A null cursor row or any exception during this yields null;
	 * getNameFirstChar treats null as a blank header.
	 */
	@Override
	public CloudFile getItem(int position) {
		CloudFile ret = null;
		Cursor cur = (Cursor)super.getItem(position);
		if(cur != null) {
			try {
				CloudFile f = new CloudFile(cur);
				CloudProvider provider = CloudProviderFactory.getCloudProvider(f);
				ret = provider.getCloudFileFromCursor(cur);
			} catch (Exception e) {
				
			}
		}
		return ret;
	}
	
	/**
	 * Returns the adapter's cursor as CursorAdapter.getItem leaves it for this position, without
	 * building a CloudFile.
	 */
	protected Cursor	getCursor(int position){
		Cursor cur = (Cursor)super.getItem(position);
		return cur;
	}

	
	/**
	 * Reuses convertView by casting it to TextView, so the root of item_file_header has to be a
	 * TextView.
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			textView = (TextView) mLayoutInflater.inflate(R.layout.item_file_header, parent, false);
		} else {
			textView = (TextView) convertView;
		}
		textView.setText(String.valueOf(getNameFirstChar(position)));
		return textView;
	}

	/**
	 * The char is widened to long, so items with the same upper-cased first letter share one
	 * header. For example, "apple" and "Archive" both give 'A', which is 65.
	 */
	@Override
	public long getHeaderId(int position) {
		return getNameFirstChar(position);
	}
	
	/**
	 * Upper-cases the first character of originalName, so "report.pdf" gives 'R'. An empty name or
	 * an item that could not be built falls back to a space.
	 */
	private char getNameFirstChar(int position) {
		char sectionName;
		CloudFile file = getItem(position);
		if (file != null) {
			String name = file.originalName;
			sectionName = name.length() > 0 ? name.substring(0, 1).toUpperCase().charAt(0) : " ".charAt(0);
		} else {
			sectionName = " ".charAt(0);
		}
		return sectionName;
	}

	
	/**
	 * Caches one row's injected views, the CloudFile last bound to it and the sync snapshot; item
	 * is the row's root view.
	 */
	public static class ViewHolder {
		@InjectView(R.id.mFileNameTextView)	protected TextView mFileNameTextView;
		@InjectView(R.id.info)				protected TextView info;
		@InjectView(R.id.mIconImageView)	protected ImageView mIconImageView;

		@InjectView(R.id.mIsOrganizationImageView)	protected ImageView mIsOrganizationImageView;
		@InjectView(R.id.mSecurityLevelImageView)	protected ImageView mSecurityLevelImageView;
		@InjectView(R.id.mSensitivityLevelImageView)	protected ImageView mSensitivityLevelImageView;
		@InjectView(R.id.mOfflineIcon)	            protected View mOfflineIcon;
		@InjectView(R.id.mOfflineImageIcon)	        protected ImageView mOfflineImageIcon;
		@InjectView(R.id.mFavouriteIcon)	        protected View mFavouriteIcon;
		@InjectView(R.id.mProgressLayout)           protected LinearLayout mProgressLayout;
		@InjectView(R.id.mProgressBar)	            protected ProgressBar mProgressBar;
		@InjectView(R.id.mProgressText)	            protected TextView mProgressText;
		
		
		/**
		 * Set by populateView; bindView compares its id with the selected file's id.
		 */
		public CloudFile file;
		protected final Context ctx;
		public SyncFolder syncingFolder;
		
		
		public ViewHolder(View v, Context ctx) {
			item = v;
			this.ctx = ctx;
			ButterKnife.inject(this, v);
		}
		
		/**
		 * First picks the offline or online folder icon. A sync status of OutOfDate, Synced or
		 * Syncing then replaces it; any other status keeps the folder icon.
		 */
		protected void versonedViewItems(CloudFile file)
		{
			mOfflineImageIcon.setVisibility(View.VISIBLE);
			if(file.isFolderOffline)
				mOfflineImageIcon.setImageResource(R.drawable.ic_offline_folder);
			else
				mOfflineImageIcon.setImageResource(R.drawable.ic_online_folder);
			
			if(file.fileSyncStatus == MainActivity.SyncState.OutOfDate)
				mOfflineImageIcon.setImageResource(R.drawable.ic_sync_out_of_date);
			else if(file.fileSyncStatus == MainActivity.SyncState.Synced)
				mOfflineImageIcon.setImageResource(R.drawable.ic_synced);
			else if(file.fileSyncStatus == MainActivity.SyncState.Syncing)
				mOfflineImageIcon.setImageResource(R.drawable.ic_syncing);
		}
		
		protected  void populateProperties(CloudFile file, Properties props){
			
			// The progress layout shows only on the directory whose id equals the snapshot's id.
			// Every other row hides it, because recycled rows would otherwise keep a stale bar.
			if (file.isDirectory() && syncingFolder != null) {
				if (file.getFileId().equals(syncingFolder.fileID)) {
					mProgressLayout.setVisibility(View.VISIBLE);
					mProgressText.setText(syncingFolder.progress + "/" + syncingFolder.maxValue);
					mProgressBar.setMax(syncingFolder.maxValue);
					mProgressBar.setProgress(syncingFolder.progress);
				}
				else mProgressLayout.setVisibility(View.GONE);
			}
			else {
				mProgressLayout.setVisibility(View.GONE);
			}
			
			// The status icon applies only to directories that contain an offline file. INVISIBLE
			// keeps its space, so the row layout does not shift.
			if (file.isDirectory() && file.containsOfflineFile) {
				if(file.containsOfflineFile)
					versonedViewItems(file);
			} else {
				mOfflineImageIcon.setVisibility(View.INVISIBLE);
			}
			
			switch(props.getSecurityLevel()) {
				case NONE:					
					// At level NONE the private icon still shows for names that look like wrapped
					// archives: a name ending in ".zip" on an NCryptedBox, or any name matching
					// name.ext.zip. "report.pdf.zip" matches the pattern, but "report.zip" does
					// not, because the pattern needs a dot-separated segment before ".zip".
					if ((file.isNCryptedBox() && file.getName().endsWith(".zip"))|| (file.getName().matches(".+\\.[a-z_0-9A-Z]+\\.zip") )){
						mSecurityLevelImageView.setVisibility(View.VISIBLE);
						mSecurityLevelImageView.setImageResource(R.drawable.ic_security_private);
						mIsOrganizationImageView.setVisibility(file.getProperties().isOrganization() ? View.VISIBLE : View.GONE );
					}
					else {
						mIsOrganizationImageView.setVisibility(View.GONE);
						mSecurityLevelImageView.setVisibility(View.GONE);
					}
					
					break;
				case PRIVATE:
					mSecurityLevelImageView.setVisibility(View.VISIBLE);
					mSecurityLevelImageView.setImageResource(R.drawable.ic_security_private);
					mIsOrganizationImageView.setVisibility(file.getProperties().isOrganization() ? View.VISIBLE : View.GONE );
					break;
				case PRIVATE_SHARED:
					mSecurityLevelImageView.setVisibility(View.VISIBLE);
					mSecurityLevelImageView.setImageResource(R.drawable.ic_security_private_shared);
					mIsOrganizationImageView.setVisibility(file.getProperties().isOrganization() ? View.VISIBLE : View.GONE );
					break;
				default:
					break;
			}
			
			// LOW through TOP each get their own icon; NONE and any other value hide the icon.
			switch(props.getSensetivity()) {
				case NONE:
					mSensitivityLevelImageView.setVisibility(View.GONE);
					
					break;
				case LOW: 
					mSensitivityLevelImageView.setVisibility(View.VISIBLE);
					mSensitivityLevelImageView.setImageResource(R.drawable.ic_sensitivity_low);
					break;
				case MEDIUM:
					mSensitivityLevelImageView.setVisibility(View.VISIBLE);
					mSensitivityLevelImageView.setImageResource(R.drawable.ic_sensitivity_medium);
					break;
				case HIGH:
					mSensitivityLevelImageView.setVisibility(View.VISIBLE);
					mSensitivityLevelImageView.setImageResource(R.drawable.ic_sensitivity_high);
					
					break;
				case TOP:
					mSensitivityLevelImageView.setVisibility(View.VISIBLE);
					mSensitivityLevelImageView.setImageResource(R.drawable.ic_sensitivity_top);
					
					break;
				default:
					mSensitivityLevelImageView.setVisibility(View.GONE);
					
					break;
			
			}
		}
			
		/**
		 * Fills the size and age text, the name, and a type icon chosen from the lower-cased name
		 * and mime type. It then sets the badges: the offline icon when the offline path counts as
		 * offline or the file is flagged as an offline folder, and the favourite icon.
		 */
		protected void	populateViewOnFile(CloudFile file) {
			String fileName = file.originalName;
			
			populateFileMetaInfo(file);
			
			mFileNameTextView.setText(fileName);
			
			Properties props = file.getProperties();
			int iResId = FileUtil.getDrawableResourceIcon(fileName.toLowerCase(), file.mimeType);
			mIconImageView.setImageResource(iResId);
			populateProperties(file, props);
			
			if (CommonUtil.isOffline(file.offlineFilePath) || file.isFolderOffline)
				mOfflineIcon.setVisibility(View.VISIBLE);
			else
				mOfflineIcon.setVisibility(View.INVISIBLE);
			
			if (CommonUtil.isFavourite(file.isFavouriteFile))
				mFavouriteIcon.setVisibility(View.VISIBLE);
			else 
				mFavouriteIcon.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * The size text comes from Utils.humanReadableByteCount. Mime types in
		 * GOOGLE_REJECT_MIME_TYPES get only the age text without a size; all other files get size
		 * and age through file_info_fmt.
		 */
		protected void	populateFileMetaInfo(CloudFile file) {
			String sized = Utils.humanReadableByteCount(file.getSize(), true);

			DateTime modificationDate = file.getLastModified();
				
			if (CloudFile.DATE_TIME_IGNORE.equals(modificationDate)) {
				// kdyz se nenacita modification date, napiseme jen velikost
				info.setText(sized);
			} else {
				
				String modified = prepareModifiedText(modificationDate);
				
				String fileInfo;
				
				if (GoogleDriveCloudProvider.GOOGLE_REJECT_MIME_TYPES.contains(file.mimeType)) {
					fileInfo = ctx.getString(R.string.file_info_modified_fmt, modified);
				} else {
					fileInfo = ctx.getString(R.string.file_info_fmt, sized, modified);
				}
				info.setText(fileInfo);
			}			
			
			// Made visible again because populateViewOnFolder hides it, and a row may have shown a
			// folder before.
			info.setVisibility(View.VISIBLE);
		}


		/**
		 * Measures the time from the modification date to now in UTC, in years, months, days and
		 * time fields with no weeks. The first positive unit, from years down to minutes, picks
		 * the plural text. For example, 1 month and 3 days gives months_ago with 1, and 20 days
		 * stays days_ago with 20. Less than a minute, or a date in the future, where every field
		 * is zero or negative, gives just_now.
		 */
		private String prepareModifiedText(DateTime modificationDate) {
			DateTime now = DateTime.now(DateTimeZone.UTC);
			Period p = new Period(modificationDate, now, PeriodType.yearMonthDayTime());
			
			int years = p.getYears();
			int months = p.getMonths();
			int days = p.getDays();
			int hours = p.getHours();
			int minutes = p.getMinutes();

			String modified;
			
			if (years > 0) {
				modified = ctx.getResources().getQuantityString(R.plurals.years_ago, years, years);
			} else if (months > 0) {
				modified = ctx.getResources().getQuantityString(R.plurals.months_ago, months, months);
			} else if (days > 0) {
				modified = ctx.getResources().getQuantityString(R.plurals.days_ago, days, days);
			} else if (hours > 0) {
				modified = ctx.getResources().getQuantityString(R.plurals.hours_ago, hours, hours);
			} else if (minutes > 0) {
				modified = ctx.getResources().getQuantityString(R.plurals.minutes_ago, minutes, minutes);
			} else {
				modified = ctx.getString(R.string.just_now);
			}
			return modified;
		}
		
		/**
		 * The folder name is styled by a TextAppearanceSpan covering its whole length. Shared
		 * folders get the shared icon, and the offline icon and info line are removed from the
		 * layout with GONE.
		 */
		protected void populateViewOnFolder(CloudFile file) {
			SpannableString ss = new SpannableString(file.getName());
			TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(ctx, R.style.TextAppearance_FolderName);
			ss.setSpan(textAppearanceSpan, 0, ss.length(), 0);
			mFileNameTextView.setText(ss);
			
			Properties props = file.getProperties();
			
			mIconImageView.setImageResource(file.shared ? R.drawable.ic_folder_shared : R.drawable.ic_folder);
			populateProperties(file, props);
			mOfflineIcon.setVisibility(View.GONE);
			info.setVisibility(View.GONE);
			
			if (CommonUtil.isFavourite(file.isFavouriteFile))
				mFavouriteIcon.setVisibility(View.VISIBLE);
			else 
				mFavouriteIcon.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Builds a plain CloudFile to find the provider, then stores the provider's full file in
		 * file. When no provider is found, the row keeps whatever it showed before.
		 */
		public void populateView(Cursor cur) {	
			CloudFile f = new CloudFile(cur);
			CloudProvider provider = CloudProviderFactory.getCloudProvider(f);
			if(provider != null) {
				file = provider.getCloudFileFromCursor(cur);
				   
				// Provider types are compared by title. My shares and Shared with me rows are only
				// populated. For other providers, folders also start a PolicySync load into the
				// row, tagged with the context, while files cancel any PolicySync request on the
				// row so that a reused row does not pick it up.
				if (provider.getCloudProviderType().getTitle().equals(CloudProviderType.MYSHARES.getTitle())
						|| provider.getCloudProviderType().getTitle().equals(CloudProviderType.SHAREDWITHME.getTitle())) {
					if (file.isDirectory()) {
						populateViewOnFolder(file);
					} else {
						populateViewOnFile(file);
					}		
				} else {
					if (file.isDirectory()) {
						PolicySync.with(ctx).load(file).tag(ctx).into(item);
						populateViewOnFolder(file);
					} else {
						populateViewOnFile(file);
						PolicySync.with(ctx).cancelRequest(item);
					}		
				}
			}
		}	
		
		/**
		 * Root view of the row; bindView sets its background, and PolicySync uses it as the
		 * target.
		 */
		public View item;
	}



}
