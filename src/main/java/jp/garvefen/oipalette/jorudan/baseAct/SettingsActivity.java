package jp.garvefen.oipalette.jorudan.baseAct;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import java.util.List;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.jorudan.baseView.SingleLinePreferenceCategory;

/**
 * 設定画面Activity
 */
public class SettingsActivity extends PreferenceActivity{

	/**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value is the new value before it is stored; returning true at the end lets the
            // change be saved.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue maps the stored value to its position in entryValues, e.g. a
                // stored "0" for the date list gives index 0 and the summary becomes entries[0]; a
                // value not found in entryValues gives -1 and the summary is cleared to null.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof SwitchPreference) {

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     * 
     * @see #summaryUpdater
     */
    private static void bindSummaryUpdater(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryUpdater);

        // Trigger the listener immediately with the preference's
        // current value.
        if(preference instanceof SwitchPreference) {
        	// Switch keys are read with getBoolean and a default of true, because getString on a
        	// stored boolean would throw ClassCastException.
        	summaryUpdater.onPreferenceChange(preference, 
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), true));
        }else{
        	// Every other key is read as a string, with an empty default when the key has never
        	// been stored.
        	summaryUpdater.onPreferenceChange(preference, 
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }
    
	/**
	 * アプリバージョン取得
	 * @return バージョン名
	 */
	private String getAppVersionName() {

		String versionName = null;

		try {
			// Flags 0 look up this app's own package; versionName is the one declared in its
			// manifest.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			AppLog.errorLogWithThrowable(this.getClass().getName(), "NameNotFoundException", ex);
			// If the lookup fails, the error is logged and this fixed text is shown as the version
			// instead.
			versionName = "1.0.0";
		}

		return versionName;
	}
	
	/**
	 * Returns true for any context, so buildPreferences builds the single-list screen,
	 * onBuildHeaders loads no headers and onIsMultiPane returns false.
	 */
	private static boolean isSimplePreferenceLayout(Context context) {
	    return true;
	}
	
	private static boolean isLargeScreen(Context context) {
		// Masks screenLayout down to its size bits and compares it with XLARGE, so only
		// extra-large screens count; large, normal and small do not.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	// 設定画面のpreference作成
	private void buildPreferences()  {
		
		if (!isSimplePreferenceLayout(this)) {

	        return;
	    }

		// 代替ではなく、普通に画面設定を先頭に表示
		addPreferencesFromResource(R.xml.pref_general);
		
		ListPreference listPreference = null;
		PreferenceScreen prefScreen = null;
		PreferenceCategory prefCategory = null;
		String info = null;
		
		// 始めの余白用Category
		prefCategory = new SingleLinePreferenceCategory(this);
		// The order of addPreferencesFromResource and addPreference calls sets the display order:
		// general XML, an untitled spacer category, the edit panel XML, then the categories built
		// in code.
		getPreferenceScreen().addPreference(prefCategory);
		
		addPreferencesFromResource(R.xml.pref_edit_panel);
		
		// 文字入力(テキスト)
		prefCategory = new SingleLinePreferenceCategory(this);
		prefCategory.setTitle(R.string.ID_SIGN_TEXT);
		getPreferenceScreen().addPreference(prefCategory);
		
		// テキスト設定の日付・時刻入力種別
		listPreference = new ListPreference(this);
		listPreference.setLayoutResource(R.layout.custom_preference);
		// This key must match the one bound at the end of buildPreferences; the list stores one of
		// setting_input_text_date_type_values and displays the matching entry.
		listPreference.setKey("setting_input_date");
		listPreference.setTitle(R.string.ID_SETTINGS_SHOOTING_DATE);
		listPreference.setDialogTitle(R.string.ID_SETTINGS_SHOOTING_DATE);
		listPreference.setEntries(R.array.setting_input_text_date_type);
		listPreference.setEntryValues(R.array.setting_input_text_date_type_values);
		// The default "0" applies only while the key has no stored value.
		listPreference.setDefaultValue("0");
		listPreference.setNegativeButtonText("");
		listPreference.setPositiveButtonText("");
		// The list is put into the hierarchy here, before its summary is bound, so that
		// findPreference can locate it later.
		prefCategory.addPreference(listPreference);
		
		// 撮影情報の設定一覧
		prefScreen = getPreferenceManager().createPreferenceScreen(this);
		prefScreen.setLayoutResource(R.layout.custom_preference);
		// Tapping this item starts PhotoInfoSetting instead of opening a nested screen.
		prefScreen.setIntent(new Intent(this, PhotoInfoSetting.class));
		prefScreen.setTitle(R.string.ID_SETTINGS_SHOOTING_INFO);
		prefCategory.addPreference(prefScreen);

		// [about app] category
		prefCategory = new SingleLinePreferenceCategory(this);
		prefCategory.setTitle(R.string.ID_SETTINGS_ABOUT);
		getPreferenceScreen().addPreference(prefCategory);

		// 友人に教える
		prefScreen = getPreferenceManager().createPreferenceScreen(this);
		prefScreen.setLayoutResource(R.layout.custom_preference);
		Uri emailAddressUri = Uri.parse("mailto:");
		// ACTION_SENDTO with a bare mailto: URI is handled only by email apps; the subject is the
		// app name and the body is the invite text.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, emailAddressUri);
		String appName = getResources().getString(R.string.ID_SETTINGS_APP_NAME);
		String friendMsg = getResources().getString(R.string.ID_SETTINGS_FRIENDS_INVITE);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
		emailIntent.putExtra(Intent.EXTRA_TEXT, friendMsg);
		// Wrapped in a chooser titled with the share string, so the user picks a mail app on every
		// tap.
		prefScreen.setIntent(Intent.createChooser(emailIntent, getResources().getString(R.string.ID_SHARE)));
		prefScreen.setTitle(R.string.ID_SETTINGS_FRIENDS);
		prefCategory.addPreference(prefScreen);
		
		// 法的情報
		prefScreen = getPreferenceManager().createPreferenceScreen(this);
		prefScreen.setLayoutResource(R.layout.custom_preference);
		Intent legalNoticeIntent = new Intent(this, LegalNoticesActivity.class);
		prefScreen.setTitle(R.string.ID_SETTINGS_LEGAL_NOTICE);
		prefScreen.setIntent(legalNoticeIntent);
		prefCategory.addPreference(prefScreen);
		
		// バージョン
		prefScreen = getPreferenceManager().createPreferenceScreen(this);
		prefScreen.setLayoutResource(R.layout.custom_preference);
		prefScreen.setTitle(R.string.ID_SETTINGS_VERSION);
		// The version row has no intent; its summary is the package versionName, or the fallback
		// when the lookup fails.
		prefScreen.setSummary(getAppVersionName());
		prefCategory.addPreference(prefScreen);

		// 著作権表示用のカテゴリ
		prefCategory = new SingleLinePreferenceCategory(this);
		info = getResources().getString(R.string.ID_SETTINGS_COPYRIGHT);
		getPreferenceScreen().addPreference(prefCategory);

		// アプリ名
		prefScreen = getPreferenceManager().createPreferenceScreen(this);
		prefScreen.setLayoutResource(R.layout.custom_preference);
		prefScreen.setSummary(appName + "\n" + info);
		prefCategory.addPreference(prefScreen);

		// Bind the summaries of the list preferences to their values. When
		// their values change, their summaries are updated to reflect the new value.

		bindSummaryUpdater(findPreference("setting_save_size"));
		// bindSummaryUpdater dereferences what findPreference returns, so each key must already
		// exist in the hierarchy built above; setting_save_size and setting_panel_location are not
		// created in code and must be defined by the XML resources loaded earlier.
		bindSummaryUpdater(findPreference("setting_panel_location"));
		// 日付・時刻設定
		bindSummaryUpdater(findPreference("setting_input_date"));
	}

	@Override
	protected void onPostCreate(Bundle bundle) {
	    super.onPostCreate(bundle);
	    // The preferences are built only after super.onPostCreate has finished; the action bar
	    // then gets an up arrow and a custom background.
	    buildPreferences();
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_custom_background));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// ホームアイコンで戻る
			finish();
			break;

		default:
			break;
		}

		// Reached for every item, including home after finish(), so the result is always whatever
		// the superclass returns.
		return super.onOptionsItemSelected(item);
	}

	/**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Two panes require both an extra-large screen and the header layout.
        return isLargeScreen(this) && !isSimplePreferenceLayout(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers come from pref_headers only in the header layout; otherwise target stays empty
        // and buildPreferences fills the screen.
        if (!isSimplePreferenceLayout(this)) {

        	loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Orientation is set again each time the window regains focus, so a new result from
		// Utilities.isAutoRotateEnabled takes effect when the user returns.
		if(hasFocus) {

			final boolean shouldRotate = Utilities.isAutoRotateEnabled(getApplication());

			// Large screens follow the sensor only when auto-rotate is on; otherwise their
			// requested orientation is left unchanged. All other screens are fixed to portrait.
			if(ImageUtils.isLargeScreen(this)) {

				if(shouldRotate) {

					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}

			} else {

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
}
