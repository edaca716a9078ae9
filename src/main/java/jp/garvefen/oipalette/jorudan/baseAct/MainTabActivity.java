/*
 * Hosts four editing screens as tabs plus a settings button, and ties them to the shared
 * ArtFilterController singleton, which receives the image Uri from the launching Intent. onCreate
 * saves the orientation extra, hands the Uri to the controller, builds the tabs and then styles
 * the action bar. Action bar items are passed to whichever tab activity is current, and they are
 * ignored until one second after each resume. Tab switches and taps on the hide layout first leave
 * original, compare or crop mode and go back to the previous tab. Back, home and image select ask
 * for confirmation when any tool, including the cropper, is enabled; leaving resets static flags
 * of the tab activities and clears the controller instance.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;

/** This is the main edit screen. It's a tab activity that hosts various edit
 * options. */

@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity implements OnClickListener {

	private Uri imageUri;

	private TabHost tabHost;
	private LinearLayout hideLayout;

	/**
	 * Tracks the last accepted tab together with currentTab; the tab listener goes back to
	 * currentTab while a special mode is active, so the two must be updated together.
	 */
	private BaseEditActivity currentActivity;

	private int currentTab;

	private ArtFilterController imageService;
	protected Menu menu;
	protected boolean tabsLocked = false;
	private SharedPreferences prefs;

	/**
	 * Starts at construction time, so settings taps in the first 500 ms are also ignored.
	 */
	private long lastClickTime = System.currentTimeMillis();

	/**
	 * Captured once in setupTabs while tab 0 is current, so sharing and clearFilterSelection
	 * always go to the art filter screen, whatever tab is shown.
	 */
	private SelectFilterActivity filterActivity;
	protected boolean hasFocus;
	private boolean autoRotateEnabled;
	private boolean dismissed = false;
	public boolean compareMode = false;
	/**
	 * Gates action bar actions: false on create and on pause, and set true by a delayed runnable
	 * one second after resume.
	 */
	private boolean canInteract = false;

	private ActionBar actionBar;

	private boolean resumed;

	/**
	 * Resets static state in all four tab activity classes and drops the controller instance, so
	 * the next editing session starts fresh; runs before every finish that leaves editing.
	 */
	private void releaseSingletons()
	{
		SelectFilterActivity.resetFlags();
		ToneControlActivity.resetChangeFlags();
		ColorCreatorActivity.resetStaticFlags();
		SignActivity.clearPendingFlags();
		ArtFilterController.clearInstance();
	}
	
	private void exitApp() 
	{
		releaseSingletons();
		this.finish();
	}

	/**
	 * Tab order is fixed: 0 art filter, 1 color creator, 2 tone control, 3 sign. Code elsewhere
	 * casts to SignActivity when currentTab is 3.
	 */
	private void setupTabs(Bundle savedInstanceState) {

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        
        Resources res = getResources(); // Resource object to get the tab titles
        CharSequence tabTitles[] = {
				res.getText(R.string.ID_ART_FILTER),
				res.getText(R.string.ID_COLOR_CREATOR),
				res.getText(R.string.ID_HIGHLIGHT_SHADOW),
				res.getText(R.string.IDS_SIGN)
		};
        
		TabEditView tabView;

        TabSpec artFilterTabSpec = tabHost.newTabSpec((String) tabTitles[0]);
        tabView = new TabEditView(this, R.drawable.selector_tab_art);
        artFilterTabSpec.setIndicator(tabView);
        artFilterTabSpec.setContent(new Intent(this, SelectFilterActivity.class));
        tabHost.addTab(artFilterTabSpec);
        
        TabSpec colorCreatorTabSpec = tabHost.newTabSpec((String) tabTitles[1]);
        tabView = new TabEditView(this, R.drawable.selector_tab_color_creator);
        colorCreatorTabSpec.setIndicator(tabView);
        colorCreatorTabSpec.setContent(new Intent(this, ColorCreatorActivity.class));
        tabHost.addTab(colorCreatorTabSpec);
        
        TabSpec toneControlTabSpec = tabHost.newTabSpec((String) tabTitles[2]);
        tabView = new TabEditView(this, R.drawable.selector_tab_highlight_shadow);
        toneControlTabSpec.setIndicator(tabView);
        toneControlTabSpec.setContent(new Intent(this, ToneControlActivity.class));
        tabHost.addTab(toneControlTabSpec);
        
        TabSpec signTabSpec = tabHost.newTabSpec((String) tabTitles[3]);
        tabView = new TabEditView(this, R.drawable.selector_tab_sign);
        signTabSpec.setIndicator(tabView);
        signTabSpec.setContent(new Intent(this, SignActivity.class));
        tabHost.addTab(signTabSpec);
        
        // Selecting tab 0 before reading getCurrentActivity makes currentActivity and
        // filterActivity both point to the art filter activity.
        tabHost.setCurrentTab(0);
        
        LinearLayout tabRowLayout = (LinearLayout) findViewById(R.id.tabWidget_parent);
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		tabWidget.setDividerDrawable(null);
		
        // Add setting tab
        TabEditView settingTabView = new TabEditView(this, R.drawable.selector_tab_setting);
        // The settings view goes into the row layout, outside the TabWidget, so it is a plain
        // button and not a tab.
        settingTabView.setOnClickListener(this);
        tabRowLayout.addView(settingTabView);
        
        tabHost.setClickable(false);
		tabHost.setFocusable(false);
        
        OnClickListener hideLayoutClick = new OnClickListener() 
	    {
			public void onClick(View v) 
			{
				// Taps are ignored unless original, compare or crop mode is active; otherwise the
				// mode is toggled and the tab is reasserted.
				if (!currentActivity.showOriginal && !compareMode && !currentActivity.isCropMode())
					return;
				else 
				{
					currentActivity.toggleOriginal();
					tabHost.setCurrentTab(currentTab);
					if (compareMode)
						menu.findItem(R.id.common_actionbar_compare).setIcon(R.drawable.co_03_original_disable);

				}
				
			}
			
		};
		
		hideLayout.setOnClickListener(hideLayoutClick);
		
		
		OnTabChangeListener tabHostChangeListener = new OnTabChangeListener() 
		{
			public void onTabChanged(String tabId) 
			{
				// Toggle compare and return
				if (currentActivity.showOriginal || compareMode || currentActivity.isCropMode())
				{
					currentActivity.toggleOriginal();
					tabHost.setCurrentTab(currentTab);
					if (compareMode)
						menu.findItem(R.id.common_actionbar_compare).setIcon(R.drawable.co_03_original_disable);
				}
				else
				{
					// currentActivity still refers to the tab being left, so the sign overlay is
					// closed before the fields move to the new tab.
					if (currentTab==3)
					{
						((SignActivity)currentActivity).closeSignIfShown();
					}
					
					currentActivity = (BaseEditActivity) getCurrentActivity();
					currentTab		= tabHost.getCurrentTab();
				}
					
			}
		};
		
		tabHost.setOnTabChangedListener(tabHostChangeListener);
		
        currentActivity = (BaseEditActivity) getCurrentActivity();
        currentTab = tabHost.getCurrentTab();
        filterActivity = (SelectFilterActivity) this.getCurrentActivity();
	}

	public Menu getMenu() {
		return menu;
	}

	/**
	 * Filled lazily in case it is read before setupTabs has run.
	 */
	public BaseEditActivity getBaseActivity() {
		if (currentActivity == null)
			currentActivity = (BaseEditActivity) getCurrentActivity();
		return currentActivity;
	}

	public int getCurrentTabIndex() {
		return currentTab;
	}
	
    public ActionBar getCustomActionBar(){
        return actionBar;
    }

	public int getTabWidgetHeight() {
		return tabHost.getTabWidget().getHeight();
	}

	public int getTabsHeight() {
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		return tabWidget.getHeight();
	}

	/**
	 * Only the settings view registers this listener. Double-tap guard: with lastClickTime 1000, a
	 * tap at 1400 is dropped (1500 >= 1400) and a tap at 1600 goes on. The time is updated only
	 * after a launch, so dropped taps do not extend the window.
	 */
	public void onClick(View v) {
		// Dodge double taps
		if (lastClickTime + 500 >= System.currentTimeMillis())
			return;
		
		if (currentActivity.isCropMode())
			return;
		
		if (currentTab==3)
		{
			((SignActivity)currentActivity).closeSignIfShown();
		}
		
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
		lastClickTime = System.currentTimeMillis();
	}
	
	@Override
		public void onConfigurationChanged(Configuration newConfig) 
		{
			// Small screens skip landscape changes; large screens pass every change to the current
			// tab.
			super.onConfigurationChanged(newConfig);
				
			// A large screen handles every orientation
			if (ImageUtils.isLargeScreen(this))
				;
			// On a small screen, ignore changes to landscape
			else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				return;
			
			if (currentActivity == null)
				currentActivity = (BaseEditActivity) this.getCurrentActivity();
			
			currentActivity.handleConfigChange(newConfig);
		
		}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		// Preferences file shared by name with the art filter screen.
		prefs = getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
		imageService = ArtFilterController.getInstance();
		resumed = false;
		compareMode = false;
		canInteract = false; // Disable action bar buttons for a while
		
		Intent data = this.getIntent();
		boolean canContinue = ((data != null) && data.getData() != null);
		
		hideLayout = (LinearLayout) findViewById(R.id.hide_layout);

		// Make sure the Intent was delivered properly
		if (!canContinue) 
		{
			// finish() only schedules closing; setupTabs and the action bar setup below still run.
			finish();
		} 
		else 
		{
			// store preferences
			SharedPreferences.Editor editor = prefs.edit();
			// Stores the caller's orientation, or 0 when the extra is absent.
			editor.putInt("Orientation", data.getIntExtra("Orientation", 0));
			editor.commit();

			imageUri = data.getData();
			// Set before setupTabs, so the controller already has the target when the first tab's
			// activity starts.
			imageService.setTargetUri(imageUri);
		}

		setupTabs(savedInstanceState);

		// Set up action bar appearance
		actionBar = this.getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_custom_background));
		actionBar.setHomeAsUpIndicator(R.drawable.home_as_up_indicator);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.common_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key up and is always consumed here.
		switch (keyCode) {
		// The user has pressed Back:
		case KeyEvent.KEYCODE_BACK: {
			// If image has been edited, show exit alert dialog
			if (imageService.hasAnyToolEnabled() || imageService.isToolEnabled(R.string.ID_CROPPER)) 
			{
				// Passing android.R.id.home makes the dialog's OK exit the app instead of opening
				// image select.
				showExitConfirm(android.R.id.home);
			}				
			// No alert dialog is needed
			else
				exitApp();
			return true;
		}
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Reads the live current activity rather than the currentActivity field.
		BaseEditActivity editActivity = (BaseEditActivity) this.getCurrentActivity();
		
		// Check if in original mode... return
		if (editActivity.isShowOriginal())
			editActivity.toggleOriginal();
		// Now, in normal mode -- perform action
		else if (editActivity.hasWindowFocus && canInteract)
		{
			if (editActivity instanceof SignActivity)
			{
				SignActivity signActivity = (SignActivity) editActivity;
				
				signActivity.closeSignIfShown();
			
				// While a sign is in progress every item is swallowed.
				if (signActivity.signInProgress)
					return true;
			}
		
				switch (id) {
					case R.id.common_actionbar_compare:
						editActivity.toggleOriginal();
						break;
					case R.id.common_actionbar_reset:
						editActivity.onSaveRequested();
						break;
					case R.id.common_actionbar_save:
						editActivity.notifyTabParent();
						break;
					case R.id.common_actionbar_select:
						// With no tool or cropper enabled, image select opens at once; otherwise
						// the user must confirm first.
						if (!imageService.hasAnyToolEnabled() && (!imageService.isToolEnabled(R.string.ID_CROPPER))) 
							openImageSelect();
						else
							showExitConfirm(item.getItemId());
						break;
					case R.id.common_actionbar_share:	
						shareImage();
						break;
					case android.R.id.home:
						if (!imageService.hasAnyToolEnabled() && (!imageService.isToolEnabled(R.string.ID_CROPPER))) 
							exitApp();
						else
							showExitConfirm(item.getItemId());
						break;
					default:
						break;
				}
		}
		// Returns true even for ignored items.
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		resumed = false;
		// Blocks actions again until the next resume plus one second.
		canInteract = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Store menu so we can invoke funcxns on it
		this.menu = menu;
		menu.findItem(R.id.common_actionbar_reset).setVisible(false);

		MenuItem saveItem = menu.findItem(R.id.common_actionbar_save);
		if (imageService.isToolEnabled(R.string.ID_CROPPER))
			saveItem.setVisible(true);
		else
			saveItem.setVisible(false);

		menu.findItem(R.id.common_actionbar_compare).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Handler handler = new Handler();
		Runnable enableInteraction = new Runnable()
		{
		    public void run()
		    {
		    	canInteract = true;
		    }
		};
		
		// The Handler is made on the UI thread, so the flag is set on that thread after 1000 ms.
		handler.postDelayed(enableInteraction, 1000);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.hasFocus = hasFocus;
		if (hasFocus)
		{
			int accelOn = 0;
				
			// A missing setting returns -99, which is nonzero and counts as auto-rotate on.
			accelOn = android.provider.Settings.System.getInt(
					getContentResolver(),
					android.provider.Settings.System.ACCELEROMETER_ROTATION, -99);
			if (accelOn != 0) {
				autoRotateEnabled = true;
			} else {
				autoRotateEnabled = false;
			}
			// Static, so every tab activity reads the same value.
			BaseEditActivity.autoRotate = autoRotateEnabled;
			// A large screen follows the sensor when auto-rotate is on; a small one stays portrait
			if (ImageUtils.isLargeScreen(this))
				if (autoRotateEnabled == true)
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				else;
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public void clearFilterSelection() {
		// Always goes to the art filter tab, not the current tab.
		filterActivity.confirmSave(false);
	}

	public void openImageSelect() {
		// The selector is started before the singletons are cleared and this activity finishes.
		Intent intent = new Intent(this, ImageSelectActivity.class);
		startActivity(intent);
		releaseSingletons();
		this.finish();
	}

	public void setEditFlagVisible(boolean visible) {
		// Changes only the indicator of the current tab; this assumes each tab indicator has a
		// tab_edit_flag child.
		TabEditView tabView = (TabEditView) tabHost.getTabWidget().getChildTabViewAt(currentTab);
		View editFlag = tabView.findViewById(R.id.tab_edit_flag);
		if (visible)
			editFlag.setVisibility(View.VISIBLE);
		else
			editFlag.setVisibility(View.INVISIBLE);
	}

	public void setHideLayoutVisible(boolean visible) {		
		if (visible)
			hideLayout.setVisibility(View.VISIBLE);
		else
			hideLayout.setVisibility(View.GONE);
	}

	public void setTabsClickable(boolean clickable) {
		if (tabHost == null)
			return;
		// Index 0 to 3 covers exactly the four TabWidget children; the settings view is outside
		// the widget.
		for (int i = 0; i < 4; ++i)
			tabHost.getTabWidget().getChildAt(i).setClickable(clickable);
	}

	public void shareImage() 
	{
		// Sharing goes through the art filter activity's save request.
		filterActivity.requestSave();
	}

	/**
	 * The id picks what OK does: android.R.id.home exits the app, any other id opens image select.
	 * Cancel only closes the dialog.
	 */
	public void showExitConfirm(final int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		
		builder.setMessage(R.string.ID_EDIT_ERROR_EXIT);
		builder.setPositiveButton(R.string.ID_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (id == android.R.id.home)
							exitApp();
						else
							openImageSelect();
					}
				});

		builder.setNegativeButton(R.string.ID_CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Not cancelable, so Back cannot dismiss it; the user must pick OK or Cancel.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
		// Font size is applied after show().
		Utilities.setDialogFontSize(dialog);		
	}	
}
