/*
 * Hosts the settings screens and moves the default shared preferences to and from a text backup
 * file. One PreferencesFragment sits in the layout, nested PreferenceScreens are swapped into it,
 * and screenStack records the path so Back can step up one level. Export goes through
 * checkAndExport, which checks storage and the write permission (re-entering through
 * onRequestPermissionsResult after a grant). It then writes one line per preference, replacing
 * trailing calendar ids with calendar names, and offers the file through a share chooser. Import
 * arrives through onActivityResult, asks for confirmation, maps names back to local ids and
 * applies all values in one batch.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract.Calendars;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.preference.PreferenceScreen;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class preferences extends android.support.v7.app.AppCompatActivity implements android.support.v7.preference.PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
	/**
	 * Static, so it outlives an activity instance; onCreate reuses the fragment found by its tag,
	 * and onBackPressed re-adds this same object.
	 */
	public static PreferencesFragment settingsFragment;
	
    /**
     * Keys that are never written to a backup and that make an import abort when present; keys
     * ending in "-COUNT" are also left out of exports but are not checked on import.
     */
    public static final  List<String> forbiddenKeys = Arrays.asList(
	     "key"
	    ,"failCount"
	    ,"lastResult"
	    ,"lastChecked"       
	    ,"lastBackgroundCheck"
			,"changeLogShowed"
	    );
	    
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request code 0 turns on the PLog setting when granted; request code 1 comes from the
		// dialog in checkAndExport and runs the export again. A denial, or an empty result array
		// from an interrupted request, does nothing.
		switch (requestCode){
		case 0:{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				SharedPreferences.Editor editor = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putBoolean("PLog", true);
				editor.commit();
				Toast.makeText(this, R.string.Thanks, Toast.LENGTH_SHORT).show();
				}
			break;
			}
	    case 1:{
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		Toast.makeText(this, R.string.Thanks, Toast.LENGTH_SHORT).show();
	    		checkAndExport(this);
				}
			break;
			}
	    
		}
	}
	
	@Override
	public void  onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request code 2 carries the picked file's Uri in the result data; import starts with ok
	    // set to false so the user confirms before anything is overwritten.
	    if (requestCode == 2 && resultCode == RESULT_OK) {
	         if (data != null) {
	        	importSettings(this, data.getData(), false);
	         }
	    }
	}
	
	/**
	 * Index 0 is the screen on show and each opened nested screen is pushed at the front, so a
	 * size above one means Back should go up a level rather than leave.
	 */
	public List<PreferenceScreen> screenStack = new ArrayList<PreferenceScreen>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.preferences);
		setTheme(R.style.AppTheme);
		
		// The fragment is attached only on a first start; after recreation with saved state no
		// transaction is made, and the fragment the static field holds is used as it is.
		if (savedInstanceState == null) {
            //Add fragment programmatically
			
            settingsFragment = (PreferencesFragment) getSupportFragmentManager().findFragmentByTag("preferenceFragment");
            if (settingsFragment == null)
            	settingsFragment = new PreferencesFragment();
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.preferences, settingsFragment, "preferenceFragment");
            ft.commit();
            
        }

		// The callback pushes the fragment's current screen each time its preferences are created,
		// which puts the root screen on the stack.
		if (settingsFragment != null) {
			settingsFragment.setCallback(new CallbackPreferenceFragment.PreferencesCallback() {
				@Override
				public void onPreferencesCreated(Bundle savedInstanceState, String key) {
					// remember the current PreferenceScreen
					screenStack.add(0, settingsFragment.getPreferenceScreen());
				}
			});
		}
		
	}

	@Override
	public boolean onPreferenceStartScreen(android.support.v7.preference.PreferenceFragmentCompat caller, PreferenceScreen pref) {
		// button click opens nested preference screen
		settingsFragment.setPreferenceScreen(pref);
		// This push pairs with the pop in onBackPressed; returning true tells the preference
		// library that the screen change was handled.
		screenStack.add(0, pref);
		return true;
	}

	@Override
	public void onBackPressed() {
		// With root A at index 1 and nested B at index 0, B is dropped and A is shown again after
		// the fragment is replaced with itself; at the root the activity closes normally.
		if (screenStack.size() > 1) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.preferences, settingsFragment, "preferenceFragment");
			ft.commit();
			
			settingsFragment.setPreferenceScreen(screenStack.get(1));
			screenStack.remove(0);
		} else
			super.onBackPressed();
	}
	
	
	/**
	 * Returns true only when the file was written and shared. It returns false when storage is
	 * missing, when the permission dialog is shown (the export then runs again from
	 * onRequestPermissionsResult), or when writing fails.
	 */
	private static boolean checkAndExport(final Activity activity) {
		boolean succesful = false;
		if (!isStorageMounted())
		new AlertDialog.Builder(activity)
		.setTitle(R.string.error)
		.setMessage(R.string.noAvailable)
		.show();
		
		else if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			new AlertDialog.Builder(activity)
			.setTitle(R.string.writeExtPermission)
			.setMessage(R.string.writeExtPermissionM)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//cancel
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			})
			.show();
		}
		
		else {
			if (!exportSettings(activity))
				Toast.makeText(activity, activity.getString(R.string.failed), Toast.LENGTH_SHORT).show();
			else
				succesful = true;
		}
		
		return succesful;
	}
	
	public static boolean isStorageMounted() {

		// Only MEDIA_MOUNTED counts; read-only media and every other state return false.
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    } else
	        return false;
	}
    
	/**
	 * Writes the backup file and then starts a share chooser; returns false only when creating or
	 * writing the file throws, after logging the exception.
	 */
	private static boolean exportSettings(Activity activity) {
		SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		File exportFile, exportDir;
		FileWriter exportFileWriter;
		PrintWriter pwExport;

		String root = Environment.getExternalStorageDirectory().getPath();
		exportDir = new File(root, "CalendarSnooze/export");
		
		// The mkdirs result is only logged, so a failed creation shows up later as an exception
		// from the FileWriter.
		if (!exportDir.exists())
			AppLog.debug("PreferenceFiles", "making directories finished with value: " + exportDir.mkdirs());
		
		// The name is fixed and FileWriter truncates, so each export replaces the previous file.
		exportFile = new File(exportDir.getAbsolutePath(), "exported_settings.cscfg");

		List<Integer> calendarIds = new ArrayList<Integer>();
		List<String> calendarNames = new ArrayList<String>();
		int calendarCount = 0;

		ContentResolver cr = activity.getContentResolver();
		Cursor cursor = null;

		String[] projection =
			new String[]{
		        Calendars._ID,                           // 0
		        Calendars.CALENDAR_DISPLAY_NAME          // 1
		   };
		
		// Only calendars with contributor access (500) or higher are listed.
		String selection = Calendars.CALENDAR_ACCESS_LEVEL +">=500";
		
		// Before Ice Cream Sandwich the provider used the older column names displayName and
		// access_level, so the projection and filter are rewritten.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){		
			projection =
					new String[]{
				        Calendars._ID,                           // 0
				        "displayName"          // 1
				   };
			selection = "access_level>=500";
		}
		
		Uri uri = Uri.parse("content://com.android.calendar/calendars");
		
		cursor = cr.query(uri, projection, selection, null, null);
		
		// A null cursor counts as no calendars; no key is then renamed and the ids stay in the
		// exported keys.
		calendarCount = (cursor != null ? cursor.getCount() : 0);
		
		if (calendarCount >= 1) {
			cursor.moveToFirst();
			
			do {
				
				// The two lists stay index-aligned, so indexOf on an id finds its name.
				calendarIds.add(cursor.getInt(0));
				calendarNames.add(cursor.getString(1));
			} while (cursor.moveToNext());
			
			cursor.close();
		} else if (cursor != null)
			cursor.close();
		
		
		try {
			
			exportFileWriter = new FileWriter(exportFile);
			pwExport = new PrintWriter(exportFileWriter);
			
			Map<String,?> keys = prefs.getAll();
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());
			
			pwExport.println("Calendar Snooze settings backup file");
			// Calendar.MONTH is zero-based, hence the +1.
			pwExport.println("Generated " + now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH)+1) + "/" + now.get(Calendar.DAY_OF_MONTH) + " " + now.get(Calendar.HOUR) + ":" + now.get(Calendar.MINUTE));
			pwExport.println("");
			pwExport.println("Please do not alter the content of this file");
			pwExport.println("--------------------------------------------------");
			
			for(Map.Entry<String,?> entry : keys.entrySet()){
		    	String prefKey = entry.getKey();
		    		    	
		    	// Keys ending in "-COUNT" and the forbidden keys are left out; every other entry
		    	// becomes one line.
		    	if (!(prefKey.endsWith("-COUNT") || forbiddenKeys.contains(prefKey))) {
		    	
			    	// Per-calendar keys end with a calendar id, which differs between devices. The
			    	// trailing id, when it is the whole number ending the key, is swapped for "name>"
			    	// so import can find the local id again, e.g. "PWake12" for calendar 12 "Work"
			    	// becomes "Work>PWake" (and not calendar 2's). The preset keys Pextra1..Pextra10 end
			    	// in digits too but belong to no calendar, so they keep their name.
			    	for (int calendarId : calendarIds) {
			    		if (prefKey.matches("(?!Pextra).*\\D" + calendarId)) {
			    			String keyWithoutId = prefKey.substring(0, prefKey.length() - Integer.toString(calendarId).length());
			    			prefKey = calendarNames.get(calendarIds.indexOf(calendarId)) + ">" + keyWithoutId;
			    			// Stopping at the first matching id renames a key at most once.
			    			break;
			    		}
			    	}
			    	
			    	// importSettings reads this character back in its switch: '~' String, '!'
			    	// Boolean, '@' Float, '#' Integer, '%' Long. Any other value type keeps '?',
			    	// which import skips.
			    	char type = '?';
			    	
			    	if (entry.getValue().getClass().equals(String.class)) {
			    		type = '~';
			    	}
			    	
			    	else if (entry.getValue().getClass().equals(Boolean.class)) {
			    		type = '!';
			    	}
			    	
			    	else if (entry.getValue().getClass().equals(Float.class)) {
			    		type = '@';
			    	}
			    	
			    	else if (entry.getValue().getClass().equals(Integer.class)) {
			    		type = '#';
			    	}
			    	
			    	else if (entry.getValue().getClass().equals(Long.class)) {
			    		type = '%';
			    	}
	
			    	// Example line: "$!Work>PWake=true". The value is written with toString, and
			    	// import splits only at the first '=', so values containing '=' survive.
			    	pwExport.println("$" + type + prefKey + "=" + entry.getValue().toString());
		    	}
		    }
			pwExport.close();
			exportFileWriter.close();
			
		} catch (Exception e) {
			
			AppLog.error("PreferenceFiles", e.toString());
			return false;
		}
		
		File file = new File(exportFile.getAbsolutePath());
		// The authority must match the app's declared FileProvider; together with the read grant
		// below, this content Uri lets the chosen app read the file.
		Uri contentUri = FileProvider.getUriForFile(activity, "com.sybetra.development.calendarsnooze.files", file);
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setData(contentUri);
		sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
		sendIntent.setType("text/plain");
		
		sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.shareFile)));
		
		return true;
	}
	
	/**
	 * With ok false it only checks the header and asks for confirmation, and the dialog's OK calls
	 * it again with ok true, which reopens the Uri and reads from the start. All values go into
	 * one editor that is applied only after every line is parsed, so an abort or exception leaves
	 * the stored settings untouched.
	 */
	private static void importSettings(final Activity activity, final Uri uri, boolean ok) {
		
		AppLog.debug("PreferenceFiles", "Importing " + uri.toString());
		
		try {
		InputStream is = activity.getContentResolver().openInputStream(uri);
		
		if (is != null) {
			final BufferedReader br =  new BufferedReader(new InputStreamReader(is));
			String line;
			int lineIndex = 0;
			
			line = br.readLine();
			
			// The first line must be the exact header written by exportSettings; anything else
			// gets the wrong-file message and returns without the failed toast.
			if (line != null && line.equals("Calendar Snooze settings backup file")) {
				
				if (!ok) {
					new AlertDialog.Builder(activity)
					.setTitle(R.string.sure)
					.setMessage(R.string.overwritesettings)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//ok
							importSettings(activity, uri, true);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//cancel
						}
					}).show();
					
					br.close();
					return;
				}
				
				SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor editor = prefs.edit();
				
				// Lines without a leading "$" (the rest of the header, the blank line and the
				// separator) are skipped, and lineIndex counts only "$" lines, for the logs.
				while ((line = br.readLine()) != null) {
					
					if (line.startsWith("$")) {
						
						AppLog.debug("PreferenceFiles", lineIndex + "|" + line);
				        // Limit 2 splits at the first '=' only; a line with no '=' gets an empty
				        // value.
				        String[] parts = line.split("=", 2);
				        String value;
				        
				        if (parts.length > 1)
				        	value = parts[1];
				        	
				        else
				        	value = "";
				        
				        // After the "$" the first character is the type and the rest is the key,
				        // so "$!Work>PWake=true" gives type '!' and key "Work>PWake".
				        String key = parts[0].replace("$", "");
			        	char type = key.charAt(0);

			        	key = key.substring(1);

				        String calendarName = "";

				        // A calendar prefix before ">" is split off, so "Work>PWake" yields
				        // calendar "Work" and key "PWake".
				        if (key.contains(">")) {

				        	String[] subparts = key.split(">");

				        	key = subparts[1];
				        	calendarName = subparts[0];
				        }
				        
				        AppLog.debug("PreferenceFiles", lineIndex + "| calendar = " + calendarName);
				        AppLog.debug("PreferenceFiles", lineIndex + "| key = " + key);
				        AppLog.debug("PreferenceFiles", lineIndex + "| value = " + value);
				        AppLog.debug("PreferenceFiles", lineIndex + "| type = " + type);
				        
				        // The device's calendars are queried again for every "$" line, with the
				        // same filter and pre-ICS columns as in exportSettings.
				        List<Integer> calendarIds = new ArrayList<Integer>();
				    	List<String> calendarNames = new ArrayList<String>();
				    	int calendarCount = 0;
				    	
				    	ContentResolver cr = activity.getContentResolver();
				    	Cursor cursor = null;
				    	
				    	String[] projection =
							new String[]{
						        Calendars._ID,                           // 0
						        Calendars.CALENDAR_DISPLAY_NAME          // 1
						   };
						
						String selection = Calendars.CALENDAR_ACCESS_LEVEL +">=500";
						
						if (Integer.parseInt(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){		
							projection =
									new String[]{
								        Calendars._ID,                           // 0
								        "displayName"          // 1
								   };
							selection = "access_level>=500";
						}
						
						Uri calendarsUri = Uri.parse("content://com.android.calendar/calendars");
						
						cursor = cr.query(calendarsUri, projection, selection, null, null);
						
						calendarCount = (cursor != null ? cursor.getCount() : 0);
						
						if (calendarCount >= 1) {
							cursor.moveToFirst();
							
							do {
								
								calendarIds.add(cursor.getInt(0));
								calendarNames.add(cursor.getString(1));
							} while (cursor.moveToNext());
							
							cursor.close();
						} else if (cursor != null)
							cursor.close();
						
						// A forbidden key stops the whole import before apply, so values queued
						// from earlier lines are discarded.
						if (forbiddenKeys.contains(key)) {
							
							AppLog.error("PreferenceFiles", "settings backup file contains forbidden setting, aborting");
							Toast.makeText(activity, activity.getString(R.string.failed), Toast.LENGTH_SHORT).show();
							
							is.close();
							br.close();
							
							return;
						}
				    	
				    	// The name is turned into this device's id: "Work" with local id 7 makes
				    	// "PWake7". If no local calendar has that name, the key is stored without
				    	// any id.
				    	if (!calendarName.equals("") && calendarNames.contains(calendarName)) {
				    		key += calendarIds.get(calendarNames.indexOf(calendarName));
				    		AppLog.debug("PreferenceFiles", lineIndex + "| keywithcal = " + key);
				    	}

			        	// A parse error here, such as "abc" under '#', throws into the generic
			        	// catch and ends the import with the failed toast; unknown type characters
			        	// write nothing.
			        	switch (type) {
			        	case '~':
			        		editor.putString(key, value);
			        		break;
			        	case '!':
			        		editor.putBoolean(key, Boolean.parseBoolean(value));
			        		break;
			        	case '@':
			        		editor.putFloat(key, Float.parseFloat(value));
			        		break;
			        	case '#':
			        		editor.putInt(key, Integer.parseInt(value));
			        		break;
			        	case '%':
			        		editor.putLong(key, Long.parseLong(value));
			        		break;
			        	default:
			        	}
			        	
			        	lineIndex++;
					}
				}
				
				is.close();
				br.close();
				// apply saves in the background; the restart dialog cannot be dismissed except
				// through OK, which reopens snoozeCalendar with CLEAR_TOP.
				editor.apply();
				
				new AlertDialog.Builder(activity)
				.setTitle(R.string.restart)
				.setMessage(R.string.restartm)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	Intent sCal = new Intent(activity, snoozeCalendar.class);
	                	sCal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                	activity.startActivity(sCal);
	                }
	             })
	             .setCancelable(false)
	             .show();
				return;
			} else {
				AppLog.error("PreferenceFiles", "File opened was not a settings backup file");
				Toast.makeText(activity, activity.getString(R.string.wrongFile), Toast.LENGTH_LONG).show();
				br.close();
				return;
			}
			
		} else
			throw new Exception("Inputstream was null");
		} catch (FileNotFoundException e) {
			AppLog.error("PreferenceFiles", "file not found");
		} catch (Exception e) {
			AppLog.error("PreferenceFiles", "unknown error");
			e.printStackTrace();
		}
		
		// Reached only after a caught exception; every successful, declined or wrong-file path
		// returns earlier.
		Toast.makeText(activity, activity.getString(R.string.failed), Toast.LENGTH_SHORT).show();
	}

}
