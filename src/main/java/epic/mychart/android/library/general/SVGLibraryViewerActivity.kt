/*
 * Shows every SVG image key of the current branded theme's loader and tallies how many load
 * without errors. onCreate picks a loader from the theme's asset provider and finishes at once if
 * there is none. It then requests each key, and each result adds the key to the adapter and
 * refreshes the "Valid SVGS" summary. Text typed in the filter field is passed to the adapter on
 * every change.
 */
package epic.mychart.android.library.general

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.session.theme.models.ThemeAssetProvider
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.core.utilities.ToastUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.general.theme.BrandedTheme
import epic.mychart.android.library.general.theme.BrandingPaths
import epic.mychart.android.library.prelogin.WebServer

class SVGLibraryViewerActivity : CoreActivity() {
    private lateinit var overallText: TextView;
    /**
     * Counts only error-free results, while keys.size is the total, so 8 good keys out of 10 show
     * "Valid SVGS: 8/10".
     */
    private var validCount: Int = 0;
    private lateinit var keys: List<String>
    private lateinit var customAdapter: SvgImageAdapter
    private lateinit var filterText: EditText

    private fun updateOverallText() {
        val valCount = this.validCount;
        overallText.text = "Valid SVGS: $valCount/${this.keys.size}";
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wp_svg_activity_svg_library_viewer)
        this.title = "SVG Library Viewer";
        val theme = WebServer.getCurrentTheme();

        // A loader exists only for a BrandedTheme whose provider is a ThemeAssetProvider or
        // BrandingPaths, and every other case gives null.
        val loader = when (theme) {
            is BrandedTheme ->  when (val provider = theme.assetProvider) {
                is ThemeAssetProvider -> provider.getImageLoader()
                is BrandingPaths -> provider.getSvgImageLoader()
                else -> null
            }
            else -> null
        }

        // Returning here leaves the lateinit fields unset, so nothing below may run on this path.
        if (loader == null) {
            ToastUtil.makeText(this, "Current theme does not support SVG Library",Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        ToastUtil.makeText(this, "Show SVG Library", Toast.LENGTH_SHORT).show();

        val recycler = findViewById<RecyclerView>(R.id.svg_list);

        this.keys = loader.availableImageKeys();

        // The adapter starts empty and gains keys as each load completes.
        this.customAdapter = SvgImageAdapter(loader, ArrayList(), ArrayList(), "");
        recycler.layoutManager = LinearLayoutManager(this);
        recycler.adapter = this.customAdapter;

        // Assigned before the loads are requested, because each completion callback reads it
        // through updateOverallText.
        this.overallText = findViewById(R.id.svg_overall_info);

        for (key in this.keys) {
            loader.loadImageWithError(key) { result ->
                val hasErr = result.errors.isNotEmpty();
                // A null key from the result is listed as an empty string.
                val validKey = result.key ?: "";

                if(hasErr) {
                    // A failed key is still listed, added with 0 as a second argument, but it does
                    // not raise validCount.
                    this.customAdapter.addKey(validKey, 0);
                } else {
                    this.customAdapter.addKey(validKey);
                    this.validCount++;
                }

                updateOverallText();
            }
        }

        filterText = findViewById(R.id.svg_filter)
        filterText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Reads the field's full current text after each change instead of using the
                // Editable argument.
                this@SVGLibraryViewerActivity.customAdapter.setFilter(filterText.text.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })


        // Applies the theme's styling to the status bar, action bar and container views of this
        // layout.
        with(SystemBarsUtils) { applyThemeToLayouts(
            findViewById<View>(R.id.wp_sudo_status_bar),
            findViewById<View>(R.id.wp_sudo_action_bar),
            findViewById<View>(R.id.wp_root_component_view),
            findViewById<View>(R.id.wp_main_layout_view),
            findViewById<View>(R.id.svg_container)) }
    }
}
