/*
 * Lets the user reorder a list of integer item ids by dragging, and saves the new order. onCreate
 * loads an IntListHolder from an app-private serialized file, or uses a new one if reading fails,
 * and builds the adapter over its values list. The drop listener moves items within that adapter,
 * and getView labels each row through labelResId. The OK menu item writes the holder back before
 * finishing, while the home button finishes without saving.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.textcolor.IntListHolder;

public class ExifSortActivity extends ListActivity {

	private static final String logTag = ExifSortActivity.class.getSimpleName();

	private ConfigAdapter adapter;
	private IntListHolder config;

	/**
	 * Caches the row's label TextView so reused rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView label;
	}

	private class ConfigAdapter extends ArrayAdapter<Integer> {
		public ConfigAdapter(List<Integer> itemIdList) {
		  super(ExifSortActivity.this, R.layout.exif_sort_item, R.id.text_name, itemIdList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			// A view that differs from convertView has just been inflated by ArrayAdapter, so only
			// it gets a new holder; recycled views already carry one.
			if (view != convertView && view != null) {
				// reuse view pattern (ViewHolder)
				ViewHolder holder = new ViewHolder();

				holder.label = (TextView) view.findViewById(R.id.text_name);

				// attach the ViewHolder
				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();

			// The label is read from config.values by position, the same list the adapter was
			// built over, so it follows each drop.
			holder.label.setText(labelResId(ExifSortActivity.this.config.values.get(position)));

			return view;
		}
	}

	@Override
	public DragSortListView getListView() {
		// The cast holds only if the list in the exif_sort layout is a DragSortListView.
		return (DragSortListView) super.getListView();
	}

  /**
   * 設定の読み込み
   */
  public IntListHolder loadConfig() {

		FileInputStream fis         = null;
		ObjectInputStream objectIn = null;
		IntListHolder intListHolder = null;

		// Locks on the activity so a load cannot interleave with saveConfig.
		synchronized (this) {
				try {
					fis = openFileInput("exif_sort_config_name");
					objectIn = new ObjectInputStream(fis);

					intListHolder =  (IntListHolder) objectIn.readObject();

				} catch (FileNotFoundException e) {
					AppLog.infoLog(logTag, "file not found");
					// A missing file yields an empty holder; class and I/O errors are logged and
					// fall back the same way.
					intListHolder = new IntListHolder();

				} catch (java.lang.ClassNotFoundException ce) {
					AppLog.errorLogWithThrowable(logTag, "classnot found", ce);
					intListHolder = new IntListHolder();

				}  catch (IOException io) {
					AppLog.errorLogWithThrowable(logTag, "io exception", io);
					intListHolder = new IntListHolder();

				} finally {
					// Failures while closing are ignored so they cannot replace the loaded result.
					try {
						if (fis != null) {
							fis.close();
						}
						if (objectIn != null) {
							objectIn.close();
						}
					} catch (Exception ex) {
					}
				}
		}
		return intListHolder;
  }

  /**
   * 設定項目の保存
   */
  public void saveConfig() {

	  synchronized (this) {
		  FileOutputStream fos = null;
		  ObjectOutputStream objectOut = null;

		  try {
			  // Opening in private mode replaces the previous file contents with the current
			  // config.
			  fos = openFileOutput("exif_sort_config_name", MODE_PRIVATE);
			  objectOut = new ObjectOutputStream(fos);

			  objectOut.writeObject(this.config);

		  } catch (Exception ex) {
			  AppLog.errorLogWithThrowable(logTag, "save error", ex);

		  } finally {
			  try {
				  // objectOut is closed first, which flushes its buffered data into fos before fos
				  // is closed; a failed save is only logged.
				  if (objectOut != null) {
					  objectOut.close();
				  }
				  if (fos != null) {
					  fos.close();
				  }
			  } catch (Exception ex) {
			  }
		  }
	  }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);

  	this.setContentView(R.layout.exif_sort);

  	// config must be loaded before the adapter, which is built directly over config.values.
  	this.config = loadConfig();
  	this.getListView().setDropListener(this.dropListener);

  	this.adapter = new ConfigAdapter(this.config.values);

  	setListAdapter(ExifSortActivity.this.adapter);

  	getActionBar().setDisplayHomeAsUpEnabled(true);
  	getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_custom_background));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
  	MenuInflater inflater = this.getMenuInflater();
  	inflater.inflate(R.menu.exif_info_sort_menu, menu);
 	return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Both branches finish the activity, and the item is still passed to the superclass
    // afterwards.
    switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

      case R.id.menu_sort_ok:
				saveConfig();
				finish();
				break;
    }
     return super.onOptionsItemSelected(item);
  }

  private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
	  @Override
	  public void drop(int from, int to) {
		  // Dropping a row on its own place does nothing. Otherwise the item is removed and
		  // reinserted at to, so moving from 0 to 2 in [a, b, c] gives [b, c, a], and
		  // moveCheckState shifts checked states to match.
		  if (from != to) {

		    DragSortListView list = ExifSortActivity.this.getListView();

		    Integer item = ExifSortActivity.this.adapter.getItem(from);
		    ExifSortActivity.this.adapter.remove(item);
		    ExifSortActivity.this.adapter.insert(item, to);

		    list.moveCheckState(from, to);
		  }
	  }
  };

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
	  super.onWindowFocusChanged(hasFocus);

	  // On regaining focus, large screens follow the sensor only when auto-rotate is on and
	  // otherwise keep their current orientation request; all other screens are locked to
	  // portrait.
	  if (hasFocus) {
		  boolean bRotate = Utilities.isAutoRotateEnabled(this.getApplication());
		  if (ImageUtils.isLargeScreen(this)) {
			  // large screen
			  if (bRotate) {
				  this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			  }
		  } else {
			  this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		  }
	  }
  }

  /**
   * Maps a stored item id to the label string resource.
   */
  public static int labelResId(int itemId) {
	  int result = 0;

	  // Any id not listed below yields 0.
	  switch (itemId) {
	  case 2131034727:
		  result = R.string.ID_SETTINGS_SHOOTING_INFO_LENS;
		  break;
	  case 2131034732:
		  result = R.string.ID_SETTINGS_SHOOTING_INFO_EXPOSURE;
		  break;
	  case 2131034728:
		  result = R.string.ID_SETTINGS_SHOOTING_INFO_MODE;
		  break;
	  case 2131034726:
		  result = R.string.ID_SETTINGS_SHOOTING_INFO_MODEL;
		  break;
	  case 2131034729:
		  result = R.string.ID_SETTINGS_SHOOTING_INFO_FOCAL_LENGTH;
		  break;
	  case 2131034730:
		  result = R.string.ID_SETTINGS_SHOOTING_INFO_SHUTTER;
		  break;
	  case 2131034731:
		  result = R.string.ID_SETTINGS_SHOOTING_INFO_FNO;
		  break;
	  case 2131034733:
		  result = R.string.ID_SETTINGS_SHOOTING_INFO_WHITE_BALANCE;
		  break;
	  case 2131034734:
		  result = R.string.ID_SETTINGS_SHOOTING_INFO_ISO;
		  break;

	  default:
		  result = 0;
		  break;
	}
	return result;
  }
}
