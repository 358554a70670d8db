package com.syvorio.mahjong;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

//-------------------------------------------------------------------------------------------------
// Class:       Preferences
// Description: Defines editable preferences for the game
//-------------------------------------------------------------------------------------------------

public class Preferences extends PreferenceActivity
{
    static final String LOG_TAG = "Preferences";

    // Preference listener member data
    private Preferences instance = this;
    private SharedPreferences preferences;
    private Intent intent;
    
    private Preference trainingMode;
    private Preference musicRequired;
    
    // Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preference);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        String myPkg = getPackageName();
        
        // Remove the 'Game Theme' and dependent music preferences if this is not a themed edition
        musicRequired = preferenceScreen.findPreference("music_required");
        
        // In a non-themed edition game_theme is removed and never gets changeListener, so
        // musicRequired is never touched.
        if (!GameConstants.gameIdentity.isThemed())
        {
            preferenceScreen.removePreference(findPreference("game_theme"));
            preferenceScreen.removePreference(findPreference("music_required"));
        }
        else
        {
            Preference gameTheme = preferenceScreen.findPreference("game_theme");
            // Monitor changes to game theme so we can disable or enable music if required
            gameTheme.setOnPreferenceChangeListener(changeListener);
            
            // Disable music required selection now if we are playing All themes
            if (preferences.getString("game_theme", "").equals("All"))
            {
                // Matches music_required to a saved "All" theme when the screen opens. Later
                // changes are handled by changeListener.
                musicRequired.setEnabled(false);
            }
        }
        
        // The extra key is the package name plus ".enableTrainingMode". If it is absent, training
        // mode stays enabled.
        intent = getIntent();
        
        // If not running a mahjong edition, remove 'Enable Training Mode' option
        trainingMode = preferenceScreen.findPreference("training_mode");
        if (!GameConstants.gameIdentity.includesMahjong())
        {
            preferenceScreen.removePreference(trainingMode);
            // Null marks training mode as absent, and changeListener checks for it before use.
            trainingMode = null;
        }
        else
        {
            // Disable training mode preference if we can't start until a puzzle is downloaded
            trainingMode.setEnabled(intent.getBooleanExtra(myPkg + ".enableTrainingMode", true));
        }
        
        Preference gameMode = preferenceScreen.findPreference("game_mode");
        // changeListener is a field initialised during construction, so it is already set when
        // onCreate registers it.
        gameMode.setOnPreferenceChangeListener(changeListener);

        Preference tileSetPref = preferenceScreen.findPreference("tile_set");
        tileSetPref.setOnPreferenceChangeListener(changeListener);
    }
    
    // A single change listener to monitor any preference we have which is interesting
    private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            String key = preference.getKey();
            
            switch (key)
            {
            case "game_mode":
                if (trainingMode != null)
                {
                    // Disabled only in MEMORY mode. Any other mode re-enables it, regardless of
                    // the intent extra read in onCreate.
                    trainingMode.setEnabled(!newValue.toString().equals("MEMORY"));
                }
                break;
                
            case "tile_set":
                // Remember the chosen tile set as the preferred one
                preferences.edit().putString("preferred_tile_set", (String) newValue).apply();
                break;
                
            case "game_theme":
                // Mirrors the check done in onCreate, for a theme chosen while the screen is open.
                musicRequired.setEnabled(!newValue.toString().equals("All"));
                break;
            }
            
            return true; // Persist setting
        }
    };
}
