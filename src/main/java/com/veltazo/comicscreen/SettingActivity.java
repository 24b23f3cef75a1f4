/*
 * Hosts the app's settings screen. The activity applies the stored locale and theme, sets up a
 * toolbar and progress bar, and places SettingsFragment in its container. The fragment inflates
 * preferences from R.xml.activity_settings and copies stored values from SettingsStore into them.
 * Every click and toggle is routed through one pair of listener methods, keyed by preference key.
 * Toggles are written straight back to SettingsStore, while deletions go through a confirm dialog
 * whose OK button runs ResetConfirmListener with the same key. Back and the toolbar home button
 * both return to ListActivity.
 */
package com.veltazo.comicscreen;

import app.archive.ColorPickerDialog;
import app.archive.FileUtils;
import app.archive.BookmarkDao;
import app.archive.FavoriteDao;
import app.archive.HistoryDao;
import app.archive.HostConnectionDao;
import app.archive.ReaderConfig;
import app.archive.ScreenUtils;
import app.prefs.BaseDataPrefs;
import app.prefs.SettingsStore;
import app.reader.PageCache;
import app.reader.PathUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.firebase.messaging.FirebaseMessaging;
import com.veltazo.fcm.CloudSyncCallback;
import com.veltazo.fcm.FcmUtil;
import com.veltazo.widget.LoadingProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class SettingActivity extends AppCompatActivity
{
	/**
	 * Shown while cloud token work runs; the fragment reaches it by casting its context to
	 * SettingActivity.
	 */
	LoadingProgressBar progressBar;
	SettingsFragment settingsFragment;

	/**
	 * The back handler is enabled from creation, so system back always leads to returnToList
	 * instead of simply finishing.
	 */
	private void registerBackCallback() {
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				returnToList();
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	@Override
	protected void attachBaseContext(Context baseContext) {
		super.attachBaseContext(ScreenUtils.createLocalizedContext(baseContext));
	}

	/**
	 * Starts ListActivity and finishes this one, so leaving settings lands on a new list screen
	 * rather than popping back; shared by back and the toolbar home button.
	 */
	public void returnToList()
	{
		Intent intent = new Intent(this, ListActivity.class);
		startActivity(intent);
		finish();
	}

	// Activity Lifecycle

	// 액티비티 활성화
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		registerBackCallback();

		// the instance is not kept; only its construction matters
		new ReaderConfig(this, null, 3);
		// The theme must be set before setContentView inflates the layout, otherwise views would
		// be built with the manifest theme instead of the stored one.
		setTheme(FileUtils.getThemeDialogStyle(this,new SettingsStore(this).getSystemTheme()));
		setContentView(R.layout.activity_settings);

		// Toolbar

		Toolbar toolbar = (Toolbar)findViewById(R.id.settings_toolbar);
		setSupportActionBar(toolbar);
		// getSupportActionBar is non-null only because setSupportActionBar ran on the line above.
		getSupportActionBar().setTitle(R.string.menu_settings);
		toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
		progressBar = findViewById(R.id.publishProgressBar);

		settingsFragment = new SettingsFragment();
		// replace swaps out any fragment already in the container, such as one restored after
		// recreate, so only one SettingsFragment is shown.
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.settings_fragment, settingsFragment)
			.commit();
	}

	/**
	 * Preference screen that binds each preference to a SettingsStore value or an action; its
	 * preference fields are filled in onCreatePreferences and are null before that.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
	{
		/**
		 * Host context stored in onAttach; every helper uses it, and it is cast to SettingActivity
		 * to reach the progress bar.
		 */
		Context context;

		SettingsStore settings;
		PageCache appStorage;
		/**
		 * Registered once in onCreatePreferences; used both to start sign-in and to relaunch a
		 * resolution request from the sign-in callback.
		 */
		ActivityResultLauncher<IntentSenderRequest> signInLauncher;

		Preference languagePref;
		Preference  charsetPref;
		Preference  themePref;
		Preference  resetPref;

		CheckBoxPreference  statusBarPref;
		CheckBoxPreference  quickFabPref;
		CheckBoxPreference  pathViewPref;
		CheckBoxPreference  leftScrollBarPref;
		Preference listResumePref;

		SwitchPreference cloudSyncPref;
		
		CheckBoxPreference  fullscreenPref;
		CheckBoxPreference  twoPageLinePref;
		CheckBoxPreference  verticalPageLinePref;
		CheckBoxPreference  cutoutPortraitPref;
		CheckBoxPreference  cutoutLandscapePref;

		Preference  thumbSizePref;
		Preference  thumbDeletePref;
		Preference  bookCachePeriodPref;
		Preference  bookCacheDeletePref;
		Preference  prevMarkDeletePref;
		Preference  bookmarkDeletePref;
		Preference historyDeletePref;
		Preference allDeletePref;
		Preference devInfoPref;

		/**
		 * Runs the action for a confirmed dialog; key is the preference key passed from
		 * onPreferenceClick, and a key matching none of the branches does nothing.
		 */
		class ResetConfirmListener implements Dialog.OnClickListener
		{
			String key;

			ResetConfirmListener(String key)
			{
				this.key = key;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Reset restores all stored settings and clears five BaseDataPrefs entries, then
				// recreates the activity so theme and locale are applied again.
				if(key.equals("set_menu_reset")) 
				{
					settings.resetAll();

					BaseDataPrefs baseDataPrefs = new BaseDataPrefs(context);
					baseDataPrefs.clearInappFrstHide();
					baseDataPrefs.clearInappPrevHide();
					baseDataPrefs.clearInappNextHide();
					baseDataPrefs.clearInappMenuArea();
					baseDataPrefs.clearInappMenuRect();

					recreateActivity();
				}

				if(key.equals("set_menu_cache_thumb_del")) 
				{
					clearThumbCache();
				}

				if(key.equals("set_menu_cache_bookcache_del")) 
				{
					clearDataDirs();
					// Summaries are refreshed so the cache size line reflects the emptied folders.
					refreshSummaries();
				}

				if(key.equals("set_menu_cache_prevmark_del")) 
				{
					// Besides numeric-named preference files and the pages and bookmark folders,
					// this branch also deletes the files inside the cloud sync folder.
					clearSharedPrefsCache();

					File tokenPath = new File(PathUtils.getCloudSyncPath(context));
					File[] tokenFiles = tokenPath.listFiles();
					// listFiles returns null when the folder is missing or unreadable, and that
					// case is skipped.
					if (tokenFiles != null)
					{
						for (File file : tokenFiles)
						{
							file.delete();
						}
					}

					// With cloud sync on, tokens are synced again through FcmUtil once it reports
					// ready.
					if (settings.getMenuCloudSync())
					{
						FcmUtil.runWhenReady(context, server -> FcmUtil.syncTokens(context, (CloudSyncCallback)server));
					}
				}
		
				if(key.equals("set_menu_cache_bookmark_del")) 
				{
					clearBookmarkCache();
				}

				if(key.equals("set_menu_cache_history_del")) 
				{
					clearCloudCache();
				}

				if(key.equals("set_menu_cache_all_del")) 
				{
					clearAllData();
					// A second refresh is needed because clearAllData refreshes only inside
					// clearThumbCache, which runs before the data folders are emptied.
					refreshSummaries();
				}
			}
	    }
		
		/**
		 * Adds the sizes of the unzip, single and dual folders; a zero total returns the literal
		 * "0 MB" rather than going through formatFileSize.
		 */
		private String getCacheSizeSummary()
		{
			File cacheDir = new File(PathUtils.getUnzipPath(context));
			File singleDir = new File(PathUtils.getSinglePath(context));
			File dualDir = new File(PathUtils.getDualPath(context));

			long dirSize = 
				FileUtils.sumFileSize(cacheDir, 0) +
				FileUtils.sumFileSize(singleDir, 0) +
				FileUtils.sumFileSize(dualDir, 0);
			if (dirSize == 0) return "0 MB";

			return FileUtils.formatFileSize(context, dirSize);
		}

		
		/**
		 * Builds "usage / limit"; the usage part appears only when the thumb folder exists, while
		 * the limit is always shown.
		 */
		private String getThumbSizeSummary() {
			String result = "";

			File thumbDir = new File(context.getFilesDir().getPath() + "/thumb/");
			if (thumbDir.exists())
			{
				long dirSize = FileUtils.sumFileSize(thumbDir, 0);
				result = getResources().getString(R.string.settings_label_current_usage) + "  " + FileUtils.formatFileSize(context, dirSize) + " / ";
			}

			// The stored size counts units of 100,000,000 bytes, and the long literal keeps the
			// product in long arithmetic, e.g. a setting of 30 gives 3,000,000,000 bytes, beyond
			// the int maximum of 2,147,483,647.
			long maxSize = settings.getMenuCacheThumbSize() * 100_000_000L;
			result += FileUtils.formatFileSize(context, maxSize);

			return result;
		}

		/**
		 * Appends System, Light or Dark for stored theme 0, 1 or 2 to the menu title; any other
		 * value leaves the bare title.
		 */
		private String getThemeSummary() {
			String theme = getResources().getString(R.string.menu_theme);
			int select = new SettingsStore(context).getSystemTheme();
			if (select == 0) theme += " - System";
			else if (select == 1) theme += " - Light";
			else if (select == 2) theme += " - Dark";

			return theme;
		}

		/**
		 * Returns the stored book cache period followed by the days unit, e.g. 7 gives "7 " plus
		 * the localized unit; used as the summary of the book cache period preference.
		 */
		private String getLanguageSummary() {
			String lang = settings.getMenuCacheBookPeriod() + " " + getResources().getString(R.string.menu_unit_days);
			return lang;
		}

		/**
		 * Recreating the host reruns attachBaseContext and onCreate, which is how theme, locale
		 * and reset changes take effect.
		 */
		final void recreateActivity() {
			getActivity().recreate();
		}

		/**
		 * Chains calls on FirebaseMessaging and registers a TokenSuccessListener, whose method a
		 * receives the token object.
		 */
		private void subscribeToMessaging() {
			FirebaseMessaging.n()
				.q()
				.g(new TokenSuccessListener());
		}

		/**
		 * Receives the token as an Object in a, casts it to String and sends it on through
		 * syncToken.
		 */
		private class TokenSuccessListener implements t2.h_2 {
			@Override
			public void a(Object token) {
				syncToken((String) token);
			}

			/**
			 * Once FcmUtil reports ready, shows the progress bar, updates the token and flushes
			 * the store, then hides the bar in finally so it disappears even when the update
			 * throws. Visibility changes are posted to the bar, so they run on the UI thread
			 * whatever thread runs the lambda.
			 */
			public void syncToken(String token) {
				SettingActivity activity = (SettingActivity) context;
				FcmUtil.runWhenReady(context, result -> {
					CloudSyncCallback server = (CloudSyncCallback) result;
					activity.progressBar.post(new ShowProgressRunnable(this, activity));
					try {
						FcmUtil.updateToken(context, server, token);
						FcmUtil.flushStore(server);
					} catch (IllegalStateException | IOException e) {
						// IllegalStateException and IOException are only logged; the sync switch
						// and stored setting stay as they are.
						e.printStackTrace();
					} finally {
						activity.progressBar.post(new HideProgressRunnable(this, activity));
					}
				});
			}

			/**
			 * Makes the progress bar visible; posted to the bar's queue rather than run directly.
			 */
			private class ShowProgressRunnable implements Runnable {
				final TokenSuccessListener callback;
				final SettingActivity activity;

				ShowProgressRunnable(TokenSuccessListener callback, SettingActivity activity) {
					this.callback = callback;
					this.activity = activity;
				}

				@Override
				public void run() {
					activity.progressBar.setVisibility(View.VISIBLE);
				}
			}

			/**
			 * Hides the bar with INVISIBLE, which keeps its layout space.
			 */
			private class HideProgressRunnable implements Runnable {
				final TokenSuccessListener callback;
				final SettingActivity activity;

				HideProgressRunnable(TokenSuccessListener callback, SettingActivity activity) {
					this.callback = callback;
					this.activity = activity;
				}

				@Override
				public void run() {
					activity.progressBar.setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * Turning sync on only starts sign-in, whose result arrives in the callback from
		 * registerSignInLauncher; turning it off signs out at once.
		 */
		private void setCloudSync(boolean enabled) {
			CloudSyncCallback callback = new CloudSyncCallback(context);

			if (enabled) {
				callback.requestSignIn(signInLauncher);
				return;
			} else {
				callback.signOut();
			}
		}

		/**
		 * Stores both the language code and the display name, the name being used for the summary
		 * and to preselect the dialog row, then recreates so attachBaseContext picks up the new
		 * locale.
		 */
		private void applyLanguage(String selectName, String value) {
			settings.setMenuLocale(value);
			settings.setMenuLocaleName(selectName);
			recreateActivity();
		}

		/**
		 * Must run while the fragment is being created, because result launchers cannot be
		 * registered once it is started; onCreatePreferences satisfies this.
		 */
		private void registerSignInLauncher() {
			signInLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultCallback() {
				@Override
				public void onActivityResult(Object o) {
					handleResult((ActivityResult) o);
				}

				public void handleResult(ActivityResult result) {
					// On success the token is read from the result data, the progress bar is shown
					// and the network work runs on a new thread.
					if(result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						try {
							final String token = N1.c_2.a(context).e(data).q();
							((SettingActivity)context).progressBar.setVisibility(View.VISIBLE);
							Runnable task = new Runnable() {
								@Override
								public void run() {
									// If the token already connects, only the messaging
									// subscription remains; otherwise the drive service is set up
									// and sign-in is run with a callback.
									if (new CloudSyncCallback(context).testConnection(token)) {
										subscribeToMessaging();
										return;
									}

									CloudSyncCallback callback = new CloudSyncCallback(context);
									callback.initDriveService(token);
									callback.signIn(signInLauncher, new CloudSyncCallback.SignInCallback() {
										@Override
										public void onResolution(IntentSenderRequest object) {
											// A resolution relaunches the same launcher, so its
											// result comes back into this handler.
											signInLauncher.launch(object);
										}
										@Override
										public void onUnresolved() {
											subscribeToMessaging();
										}

										@Override
										public void onFailure() {
											((SettingActivity)context).progressBar.setVisibility(View.INVISIBLE);
										}
									});
								}
							};
							Thread thread = new Thread(task);
							thread.start();
						} catch (U1.b_2 e) {
							e.printStackTrace();
							settings.setMenuCloudSync(false);
							cloudSyncPref.setChecked(false);
						}
					}

					// On cancel the switch is turned back off and the progress bar hidden. The
					// stored setting is turned back off as well.
					if (result.getResultCode() == Activity.RESULT_CANCELED) {
						((SettingActivity)context).progressBar.setVisibility(View.INVISIBLE);
						cloudSyncPref.setChecked(false);
						settings.setMenuCloudSync(false);
						Toast.makeText(context, R.string.sign_in_cancel_result, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		private void showLanguageDialog() {
			HashMap<String, String> langs = new HashMap<>();

			// System Default maps to the language of the device configuration from
			// Resources.getSystem, not to the app's localized one.
			langs.put("System Default", android.content.res.Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage());
			langs.put("English", "en");
			langs.put("한국어", "ko");
			langs.put("日本語", "ja");
			langs.put("Русский", "ru");

			// Row order follows HashMap iteration, not insertion order; it stays consistent
			// because the preselection and the OK handler both index the same entries array.
			String[] entries = langs.keySet().toArray(new String[langs.size()]);

			final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, entries);
			final ListView listView = new ListView(context);
			listView.setAdapter(adapter);

			String oldSelection = settings.getMenuLocaleName();
			// Falls back to row 0 when the stored name matches no entry.
			int selected = 0;
			for(int i = 0; i < entries.length; i++) {
				if(entries[i].equals(oldSelection)) {
					selected = i;
					break;
				}
			}

			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setItemChecked(selected, true);

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			// Not cancelable, so only OK or Cancel closes the dialog.
			dialogBuilder.setTitle(R.string.recommedn_charset)
				.setView(listView)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Passes the checked display name and its code, e.g. "日本語" and "ja".
					applyLanguage(entries[listView.getCheckedItemPosition()], langs.get(entries[listView.getCheckedItemPosition()]));
				}
			}).setNegativeButton(R.string.button_cancel, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			dialogBuilder.create().show();
		}

		/**
		 * Builds a modal confirm dialog: back and outside touches do not close it, OK hands key to
		 * a new ResetConfirmListener, and Cancel only closes.
		 */
		private void showConfirmDialog(int title, int msg, String key)
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

			dialogBuilder.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new ResetConfirmListener(key))
				.setNegativeButton(R.string.button_cancel, new Dialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
			Dialog dialog = dialogBuilder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		/**
		 * Shared helper for the thumb size and book cache period pickers; the other pickers use
		 * fresh instances.
		 */
		ColorPickerDialog settingsActions = new ColorPickerDialog();

		/**
		 * Toggles go to onPreferenceChange and the rest to onPreferenceClick; this runs after the
		 * findPreference calls, and a key missing from the XML leaves its field null.
		 */
		public void setPreferenceListeners()
		{
			languagePref.setOnPreferenceClickListener(this);
			charsetPref.setOnPreferenceClickListener(this);
			themePref.setOnPreferenceClickListener(this);
			resetPref.setOnPreferenceClickListener(this);

			statusBarPref.setOnPreferenceChangeListener(this);
			quickFabPref.setOnPreferenceChangeListener(this);
			pathViewPref.setOnPreferenceChangeListener(this);
			leftScrollBarPref.setOnPreferenceChangeListener(this);
			listResumePref.setOnPreferenceClickListener(this);
			cloudSyncPref.setOnPreferenceChangeListener(this);

			fullscreenPref.setOnPreferenceChangeListener(this);
			twoPageLinePref.setOnPreferenceChangeListener(this);
			verticalPageLinePref.setOnPreferenceChangeListener(this);
			cutoutPortraitPref.setOnPreferenceChangeListener(this);
			cutoutLandscapePref.setOnPreferenceChangeListener(this);

			thumbSizePref.setOnPreferenceClickListener(this);
			thumbDeletePref.setOnPreferenceClickListener(this);
			bookCachePeriodPref.setOnPreferenceClickListener(this);
			bookCacheDeletePref.setOnPreferenceClickListener(this);
			prevMarkDeletePref.setOnPreferenceClickListener(this);
			bookmarkDeletePref.setOnPreferenceClickListener(this);
			historyDeletePref.setOnPreferenceClickListener(this);
			allDeletePref.setOnPreferenceClickListener(this);
			devInfoPref.setOnPreferenceClickListener(this);
		}

		/**
		 * Recomputes the summaries that depend on folder sizes or picker values; called after
		 * deletions and picker changes.
		 */
		public void refreshSummaries()
		{
			themePref.setSummary(getThemeSummary());
			thumbSizePref.setSummary(getThumbSizeSummary());

			bookCacheDeletePref.setSummary(getCacheSizeSummary());
			bookCachePeriodPref.setSummary(getLanguageSummary());
		}
		
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			// context is already set here because onAttach runs before the fragment's onCreate,
			// which calls this method.
			settings = new SettingsStore(context);
			appStorage = PageCache.getInstance();

			registerSignInLauncher();

			setPreferencesFromResource(R.xml.activity_settings, rootKey);

			languagePref = findPreference("set_menu_language");
			charsetPref = findPreference("set_menu_charset");
			themePref = findPreference("set_menu_theme");
			resetPref = findPreference("set_menu_reset");

			// The casts assume the XML declares these keys as CheckBoxPreference and
			// SwitchPreference.
			statusBarPref = (CheckBoxPreference)findPreference("set_menu_list_statusbar");
			quickFabPref = (CheckBoxPreference)findPreference("set_menu_list_quickfab");
			pathViewPref = (CheckBoxPreference)findPreference("set_menu_list_pathview");
			leftScrollBarPref = (CheckBoxPreference)findPreference("set_menu_list_leftscrollbar");

			listResumePref = findPreference("set_menu_list_resume");
			cloudSyncPref = (SwitchPreference)findPreference("set_menu_cloud_sync");

			fullscreenPref = (CheckBoxPreference)findPreference("set_menu_img_fullscreen");
			twoPageLinePref = (CheckBoxPreference)findPreference("set_menu_img_2pageline");
			verticalPageLinePref = (CheckBoxPreference)findPreference("set_menu_img_vpageline");
			cutoutPortraitPref = (CheckBoxPreference)findPreference("set_menu_img_cutout_port");
			cutoutLandscapePref = (CheckBoxPreference)findPreference("set_menu_img_cutout_land");

			thumbSizePref = findPreference("set_menu_cache_thumb_size");
			thumbDeletePref = findPreference("set_menu_cache_thumb_del");
			bookCachePeriodPref = findPreference("set_menu_cache_bookcache_period");
			bookCacheDeletePref = findPreference("set_menu_cache_bookcache_del");
			prevMarkDeletePref = findPreference("set_menu_cache_prevmark_del");
			bookmarkDeletePref = findPreference("set_menu_cache_bookmark_del");
			historyDeletePref = findPreference("set_menu_cache_history_del");
			allDeletePref = findPreference("set_menu_cache_all_del");
			devInfoPref = findPreference("set_menu_devinfo");

			setPreferenceListeners();

			// Stored values are copied into the widgets after listeners are attached; setChecked
			// from code does not call onPreferenceChange, so nothing is written back.
			languagePref.setSummary(settings.getMenuLocaleName());
			charsetPref.setSummary(settings.getMenuCharset());
			themePref.setSummary(getThemeSummary());

			statusBarPref.setChecked(settings.getMenuListStatusbar());
			quickFabPref.setChecked(settings.getMenuListQuickfab());
			pathViewPref.setChecked(settings.getMenuListPathview());
			leftScrollBarPref.setChecked(settings.getMenuListLeftscrollbar());
			cloudSyncPref.setChecked(settings.getMenuCloudSync());

			fullscreenPref.setChecked(settings.getMenuImgFullscreen());
			twoPageLinePref.setChecked(settings.getMenuImg2PageLine());
			verticalPageLinePref.setChecked(settings.getMenuImgVpageline());
			cutoutPortraitPref.setChecked(settings.getMenuImgCutoutPort());
			cutoutLandscapePref.setChecked(settings.getMenuImgCutoutLand());

			thumbSizePref.setSummary(getThumbSizeSummary());
			bookCacheDeletePref.setSummary(getCacheSizeSummary());
			bookCachePeriodPref.setSummary(getLanguageSummary());

			// Cloud sync is greyed out when ScreenUtils.isStatusOk reports false.
			if (!ScreenUtils.isStatusOk(context)) {
				cloudSyncPref.setEnabled(false);
			}

			// Cutout options are hidden below Android 9, the first release with display cutout
			// support.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			{
				cutoutPortraitPref.setVisible(false);
				cutoutLandscapePref.setVisible(false);
			}
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// The cast holds because this listener is attached only to checkbox and switch
			// preferences, whose values are Boolean.
			boolean newCheckValue = (boolean)newValue;
			// Each branch updates the widget and SettingsStore itself; for cloud sync it also
			// starts sign-in or sign-out, and a cancelled sign-in later turns both back off.
			if(preference.getKey().equals("set_menu_list_statusbar"))
			{ statusBarPref.setChecked(newCheckValue); settings.setMenuListStatusbar(newCheckValue); }
			else if(preference.getKey().equals("set_menu_list_quickfab"))
			{ quickFabPref.setChecked(newCheckValue); settings.setMenuListQuickfab(newCheckValue); }
			else if(preference.getKey().equals("set_menu_list_pathview"))
			{ pathViewPref.setChecked(newCheckValue); settings.setMenuListPathview(newCheckValue); }
			else if(preference.getKey().equals("set_menu_list_leftscrollbar"))
			{ leftScrollBarPref.setChecked(newCheckValue); settings.setMenuListLeftscrollbar(newCheckValue); }
			else if(preference.getKey().equals("set_menu_cloud_sync"))
			{ cloudSyncPref.setChecked(newCheckValue); settings.setMenuCloudSync(newCheckValue); setCloudSync(newCheckValue); }

			else if(preference.getKey().equals("set_menu_img_fullscreen"))
			{ fullscreenPref.setChecked(newCheckValue); settings.setMenuImgFullscreen(newCheckValue); }
			else if(preference.getKey().equals("set_menu_img_2pageline"))
			{ twoPageLinePref.setChecked(newCheckValue); settings.setMenuImg2PageLine(newCheckValue); }
			else if(preference.getKey().equals("set_menu_img_vpageline"))
			{ verticalPageLinePref.setChecked(newCheckValue); settings.setMenuImgVpageline(newCheckValue); }
			else if(preference.getKey().equals("set_menu_img_cutout_port"))
			{ cutoutPortraitPref.setChecked(newCheckValue); settings.setMenuImgCutoutPort(newCheckValue); }
			else if(preference.getKey().equals("set_menu_img_cutout_land"))
			{ cutoutLandscapePref.setChecked(newCheckValue); settings.setMenuImgCutoutLand(newCheckValue); }

			// Returning false tells the framework not to apply or persist the value itself, since
			// the branches above already did both.
			return false;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			// Keys are tested with separate ifs, and each key matches at most one of them.
			if(preference.getKey().equals("set_menu_language")) 
			{
				showLanguageDialog();
			}

			if(preference.getKey().equals("set_menu_charset")) 
			{
				// The charset picker delivers the chosen name as a String in msg.obj on the main
				// looper, where it is stored and shown as the summary.
				new ColorPickerDialog().showCharsetPicker(context,
					settings,
					new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg)
						{
							String charset = (String)msg.obj;
							settings.setMenuCharset(charset);
							charsetPref.setSummary(charset);
						}
					});
			}

			if(preference.getKey().equals("set_menu_theme")) 
			{
				// Any theme change recreates the activity so setTheme in onCreate applies it.
				new ColorPickerDialog().showThemePicker(getActivity(), 
					settings,
					new ColorPickerDialog.ColorChangeListener() {
						@Override
						public void onColorChanged(int index)
						{
							recreateActivity();
						}
					});
			}

			if(preference.getKey().equals("set_menu_reset")) 
			{
				showConfirmDialog(R.string.info_reset, R.string.info_reset_msg, "set_menu_reset");
			}

			if(preference.getKey().equals("set_menu_list_resume")) 
			{
				new ColorPickerDialog().showResumePicker(getActivity(), null);
			}

			if(preference.getKey().equals("set_menu_cache_thumb_size")) 
			{
				// The thumb size and period pickers return the chosen number in msg.arg1; after
				// storing it, refreshSummaries updates the limit or period text.
				settingsActions.showThumbSizePicker(settings.getMenuCacheThumbSize(),
					context, 
					new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg)
						{
							settings.setMenuCacheThumbSize(msg.arg1);
							refreshSummaries();
						}
					});
			}

			if(preference.getKey().equals("set_menu_cache_thumb_del")) 
			{
				showConfirmDialog(R.string.settings_label_del_thumbcache, R.string.info_del_thumbcache_msg, "set_menu_cache_thumb_del");
			}

			if(preference.getKey().equals("set_menu_cache_bookcache_period")) 
			{
				settingsActions.showBookCachePeriodPicker(settings.getMenuCacheBookPeriod(), 
					context, 
					new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg)
						{
							settings.setMenuCacheBookPeriod(msg.arg1);
							refreshSummaries();
						}
					});
			}

			if(preference.getKey().equals("set_menu_cache_bookcache_del")) 
			{
				showConfirmDialog(R.string.settings_label_del_bookcache, R.string.info_del_bookcache_msg, "set_menu_cache_bookcache_del");
			}
			
			if(preference.getKey().equals("set_menu_cache_prevmark_del")) 
			{
				showConfirmDialog(R.string.settings_label_del_prevmark, R.string.info_del_prevmark_msg, "set_menu_cache_prevmark_del");
			}

			if(preference.getKey().equals("set_menu_cache_cloudsync_del")) 
			{
				showConfirmDialog(R.string.settings_label_del_prevmark, R.string.info_del_prevmark_msg, "set_menu_cache_cloudsync_del");
			}

			if(preference.getKey().equals("set_menu_cache_bookmark_del")) 
			{
				showConfirmDialog(R.string.settings_label_del_bookmark, R.string.info_del_bookmark_msg, "set_menu_cache_bookmark_del");
			}

			if(preference.getKey().equals("set_menu_cache_history_del")) 
			{
				showConfirmDialog(R.string.settings_label_del_history, R.string.info_del_history_msg, "set_menu_cache_history_del");
			}

			if(preference.getKey().equals("set_menu_cache_all_del")) 
			{
				showConfirmDialog(R.string.settings_label_del_all, R.string.info_del_all_msg, "set_menu_cache_all_del");
			}

			if(preference.getKey().equals("set_menu_devinfo")) 
			{
				startActivity(new Intent(context, AboutActivity.class));
			}

			// Returning false leaves the click unhandled, so any default action declared for the
			// preference still runs.
			return false;
		}

		/**
		 * Deletes and recreates the thumb folder so later writes find it, then refreshes
		 * summaries.
		 */
		final void clearThumbCache()
		{
			FileUtils.deleteRecursive(PathUtils.getThumbPath(context));

			new File(PathUtils.getThumbPath(context)).mkdirs();

			refreshSummaries();
		}

		final void clearSharedPrefsCache()
		{
			File eachSharedPreference;
			// shared_prefs sits beside the files folder, so it is reached by going up one level;
			// only files whose names FileUtils.isNumericName accepts are deleted.
			File listOfSharedPreferences = new File(context.getFilesDir(), "../shared_prefs");
			File[] allSharedPreferences = listOfSharedPreferences.listFiles();
			for (int i = 0; i < allSharedPreferences.length; i++)
			{
				eachSharedPreference = allSharedPreferences[i];
				if (FileUtils.isNumericName(eachSharedPreference.getName()))
				{
					eachSharedPreference.delete(); 
				}
			}

			// The pages and bookmark folders are recreated empty after deletion.
			FileUtils.deleteRecursive(PathUtils.getPagesPath(context));
			new File(PathUtils.getPagesPath(context)).mkdirs();
			FileUtils.deleteRecursive(PathUtils.getBookmarkPath(context));
			new File(PathUtils.getBookmarkPath(context)).mkdirs();
		}

		/**
		 * Clears every HistoryDao record and closes the instance obtained for this call.
		 */
		final void clearCloudCache()
		{
			HistoryDao dao = HistoryDao.getInstance(context, true);
			dao.clear();
			dao.close();
		}

		final void clearBookmarkCache()
		{
			// Opens BookmarkDao, deletes every row, then closes it.
			BookmarkDao dao = BookmarkDao.open(context, true);
			dao.deleteAll();
			dao.close();
		}

		/**
		 * Empties and recreates the capture folder; only clearAllData calls this.
		 */
		private void clearHistoryDirs()
		{
			FileUtils.deleteRecursive(PathUtils.getCapturePath(context));
			new File(PathUtils.getCapturePath(context)).mkdirs();
		}
		
		/**
		 * Each of the four folders is deleted and recreated, keeping the paths valid for later
		 * use.
		 */
		final void clearDataDirs() {
			FileUtils.deleteRecursive(PathUtils.getUnzipPath(context));
			new File(PathUtils.getUnzipPath(context)).mkdirs();

			FileUtils.deleteRecursive(PathUtils.getSinglePath(context));
			new File(PathUtils.getSinglePath(context)).mkdirs();

			FileUtils.deleteRecursive(PathUtils.getRarnPath(context));
			new File(PathUtils.getRarnPath(context)).mkdirs();

			FileUtils.deleteRecursive(PathUtils.getDualPath(context));
			new File(PathUtils.getDualPath(context)).mkdirs();
		}

		/**
		 * Runs every clearing helper, then empties host connections and favorites; SettingsStore
		 * values and BaseDataPrefs are left as they are.
		 */
		final void clearAllData()
		{
			clearThumbCache();
			clearDataDirs();
			clearSharedPrefsCache();
			clearBookmarkCache();
			clearHistoryDirs();
			clearCloudCache();

			HostConnectionDao dao = HostConnectionDao.open(context, true);
			dao.deleteAll();
			dao.close();

			FavoriteDao favoriteDao = FavoriteDao.getInstance(context, true);
			favoriteDao.clear();
			favoriteDao.close();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		}
		
		/**
		 * Both onAttach overloads store the host as context, so it is set whichever one the
		 * framework calls.
		 */
		@Override
		public void onAttach(Activity activity)
		{
	        super.onAttach(activity);
	        this.context = activity;
	    }

	    @Override
	    public void onAttach(Context context)
		{
	        super.onAttach(context);
	        this.context = context;
	    }
	}

	/**
	 * Returning true consumes the menu key; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			// the menu key is consumed here
			case KeyEvent.KEYCODE_MENU:
				break;

			default:
				return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId())
        {
            // The toolbar navigation icon arrives as android.R.id.home and behaves like back.
            case android.R.id.home:
            {
                returnToList();

                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * These lifecycle overrides add nothing beyond the base calls.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
	}

	// 액티비티 다시활성화

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
