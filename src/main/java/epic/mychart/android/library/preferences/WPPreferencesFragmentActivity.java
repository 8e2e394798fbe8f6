/*
 * Hosts the preferences screen: on creation it fills the whole window with a new
 * WPPreferencesFragment, unless the launching intent sets the Custom_Preference extra to true.
 */
package epic.mychart.android.library.preferences;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

public class WPPreferencesFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (!intent.getBooleanExtra("Custom_Preference", false)) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new WPPreferencesFragment()).commit();
        }
    }
}
