package tw.com.pelmedor.tzmlapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the connection values that MainActivity reads from the default preferences: Homehtml,
 * HoHttp and PushRegServer.
 */
public class connectionSettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys and defaults come from the XML. Edits go to the default preferences, where
        // MainActivity reads them.
        addPreferencesFromResource(R.xml.connection_settings);
    }
}
