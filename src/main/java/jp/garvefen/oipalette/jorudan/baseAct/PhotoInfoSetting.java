/*
 * Builds a settings screen of on/off switches, one per shooting-info item, in an order kept in a
 * private serialized file. On every resume, buildPreferenceScreen reads a flag from the
 * "exif_sort_config" preferences: the first time, it seeds the order from exifInfoIds, writes the
 * file and sets the flag; after that, it loads the order with loadSortConfig. Each id in the order
 * becomes a SwitchPreference whose key comes from getPrefKey and whose title comes from
 * getTitleResId. onCreate must set prefs before the first build, which the activity lifecycle
 * ensures because onResume follows onCreate.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.MenuItem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.textcolor.IntListHolder;

/**
 * Settings of the photo info items.
 */
public class PhotoInfoSetting extends PreferenceActivity
{
    private static final String logTag = PhotoInfoSetting.class.getSimpleName();
    /**
     * String resource ids of the item keys, in default display order. They are also the values
     * stored in the sort file and the set that a loaded order is checked against.
     */
    public static Integer[] exifInfoIds = new Integer[] {
        R.string.pref_exif_model_name_key,
        R.string.pref_exif_lens_name_key,
        R.string.pref_exif_photo_mode_key,
        R.string.pref_exif_focal_key,
        R.string.pref_exif_shutter_key,
        R.string.pref_exif_aperture_key,
        R.string.pref_exif_exposure_key,
        R.string.pref_exif_white_balance_key,
        R.string.pref_exif_iso_key
        };
    /**
     * Set in onCreate. It holds only the flag that marks the sort file as already written, not the
     * switch states.
     */
    private SharedPreferences prefs;
    /**
     * The current item order. saveSortConfig serializes this field, so it must be assigned before
     * each save.
     */
    private IntListHolder sortConfig;

    private PreferenceScreen buildPreferenceScreen() {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

        // The flag is false on first run, so the else branch creates and writes the default order
        // before the flag is set.
        boolean orderSaved = prefs.getBoolean("setting_exif_sort", false);
        if (orderSaved) {
            sortConfig= loadSortConfig();
            // An order saved with ids from an older build is replaced by the default order.
            if (!Arrays.asList(exifInfoIds).containsAll(sortConfig.values)) {
                // An order with an unknown id is replaced wholesale by the default order, not
                // filtered, so any custom arrangement is dropped.
                sortConfig.values=new ArrayList<Integer>(Arrays.asList(exifInfoIds));
                saveSortConfig();
            }
        } else {
            sortConfig=new IntListHolder();
            sortConfig.values=new ArrayList<Integer>(Arrays.asList(exifInfoIds));
            saveSortConfig();
            // The flag is written only after saveSortConfig has returned. That call logs errors
            // rather than throwing, so the flag is set even if the write failed.
            prefs.edit().putBoolean("setting_exif_sort", true).commit();
        }

        for (Integer id: sortConfig.values) {
            SwitchPreference exifPref = new SwitchPreference(this);
            exifPref.setLayoutResource(R.layout.custom_preference);
            // The key is the text of the id's own string resource, so each switch's state is saved
            // under that text in the preference manager's storage, separate from prefs.
            exifPref.setKey(getPrefKey(this, id));
            exifPref.setTitle(getResources().getString(getTitleResId(id)));
            // An item with no stored value shows as switched on.
            exifPref.setDefaultValue(true);

            screen.addPreference(exifPref);
        }

        return screen;
    }


    /**
     * Maps a key id to its title by position, because key and stringRes are parallel arrays. For
     * example, pref_exif_focal_key sits at index 3, so it returns
     * ID_SETTINGS_SHOOTING_INFO_FOCAL_LENGTH. An id not in key leaves ret at 0.
     */
    private static int getTitleResId(int id) {
        int ret=0;
        int [] key = new int[]{
               R.string.pref_exif_model_name_key,
               R.string.pref_exif_lens_name_key,
               R.string.pref_exif_photo_mode_key,
               R.string.pref_exif_focal_key,
               R.string.pref_exif_shutter_key,
               R.string.pref_exif_aperture_key,
               R.string.pref_exif_exposure_key,
               R.string.pref_exif_white_balance_key,
               R.string.pref_exif_iso_key
        };
        // Must keep the same length and order as key, or titles will be paired with the wrong
        // items.
        int [] stringRes = new int[]{
                    R.string.ID_SETTINGS_SHOOTING_INFO_MODEL,
                    R.string.ID_SETTINGS_SHOOTING_INFO_LENS,
                    R.string.ID_SETTINGS_SHOOTING_INFO_MODE,
                    R.string.ID_SETTINGS_SHOOTING_INFO_FOCAL_LENGTH,
                    R.string.ID_SETTINGS_SHOOTING_INFO_SHUTTER,
                    R.string.ID_SETTINGS_SHOOTING_INFO_FNO,
                    R.string.ID_SETTINGS_SHOOTING_INFO_EXPOSURE,
                    R.string.ID_SETTINGS_SHOOTING_INFO_WHITE_BALANCE,
                    R.string.ID_SETTINGS_SHOOTING_INFO_ISO
                    };
        int index=0;
        for (int i: key){
            if (id==i){
                ret=stringRes[index];
                break;
            }
            index++;
        }
        return ret;
    }

    /**
     * For each of the nine known ids, this returns the text of that same resource. Any other id
     * falls back to the model-name key's text, so every unknown id shares that one preference.
     */
    public static String getPrefKey(Context context, int id) {
        int key;
        switch (id) {
        case R.string.pref_exif_model_name_key:
            key = R.string.pref_exif_model_name_key;
            break;

        case R.string.pref_exif_lens_name_key:
            key = R.string.pref_exif_lens_name_key;
            break;

        case R.string.pref_exif_photo_mode_key:
            key = R.string.pref_exif_photo_mode_key;
            break;

        case R.string.pref_exif_focal_key:
            key = R.string.pref_exif_focal_key;
            break;

        case R.string.pref_exif_shutter_key:
            key = R.string.pref_exif_shutter_key;
            break;

        case R.string.pref_exif_aperture_key:
            key = R.string.pref_exif_aperture_key;
            break;

        case R.string.pref_exif_exposure_key:
            key = R.string.pref_exif_exposure_key;
            break;

        case R.string.pref_exif_white_balance_key:
            key = R.string.pref_exif_white_balance_key;
            break;
        case R.string.pref_exif_iso_key:
            key = R.string.pref_exif_iso_key;
            break;
        default:
            key = R.string.pref_exif_model_name_key;
        }

        return context.getResources().getString(key);
    }

    /**
     * Deserializes the order from the app's private file. A missing file, an unknown class or a
     * read error is logged and answered with a fresh IntListHolder instead of an exception.
     */
    public IntListHolder loadSortConfig(){
        final String storeFileName = "exif_sort_config_name";
        synchronized (storeFileName) {
            IntListHolder config = null;
            FileInputStream fis = null;
            ObjectInputStream ois = null;

            try {
                fis = openFileInput(storeFileName);
                ois = new ObjectInputStream(fis);
                // Any other Throwable is not caught here and passes to the caller.
                config = (IntListHolder)ois.readObject();
            } catch (FileNotFoundException e) {
                AppLog.infoLog(logTag, "file not found");
                config = new IntListHolder();
            } catch (ClassNotFoundException e) {
                AppLog.errorLogWithThrowable(logTag, "classnot found", e);
                config = new IntListHolder();
            } catch (IOException e) {
                AppLog.errorLogWithThrowable(logTag, "io exception", e);
                config = new IntListHolder();
            } finally {
                // Both streams are closed and any error from closing is discarded, so cleanup
                // never replaces the result already set.
                try {
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                    if (ois != null) {
                        ois.close();
                        ois = null;
                    }
                } catch (Exception e) {
                }
            }
            return config;
        }
    }

    /**
     * Opening with MODE_PRIVATE replaces the file's earlier content with the serialized
     * sortConfig. Errors are logged, not rethrown, so callers cannot tell whether the write
     * succeeded.
     */
    public void saveSortConfig(){
        final String storeFileName = "exif_sort_config_name";
        synchronized (this) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                fos = openFileOutput(storeFileName, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(sortConfig);
            } catch (Exception e) {
                 AppLog.errorLogWithThrowable(logTag, "save error", e);
            } finally {
                try {
                    if (oos != null) {
                        oos.close();
                        oos = null;
                    }
                    if (fos != null) {
                        fos.close();
                        fos = null;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("exif_sort_config", MODE_PRIVATE);
        // show the up button and the custom action bar background
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_custom_background));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.exif_info_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.menu_edit:
            Intent intent = new Intent(PhotoInfoSetting.this, ExifSortActivity.class);
            startActivity(intent);
            break;
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        // Runs after every branch, so the handled items also return the base class's result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The screen is rebuilt on each resume, so it reflects the sort file as it stands whenever
        // the activity returns to the front, for example after ExifSortActivity.
        setPreferenceScreen(buildPreferenceScreen());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Orientation is reapplied each time the window gains focus. On a large screen it follows
        // the sensor only when auto-rotate is on, otherwise it keeps the earlier request. Any
        // other screen is locked to portrait.
        if (hasFocus) {
            boolean isRotate = Utilities.isAutoRotateEnabled(getApplication());

            if (ImageUtils.isLargeScreen(this)) {
                if (isRotate)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
