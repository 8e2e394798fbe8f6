/*
 * Backs a RecyclerView that shows each SVG image key twice: once as a bitmap from ThemeImageLoader
 * with any load errors, and once drawn by a WebView from a remote sprite. allImageKeys is the
 * master list, and showKeys is the filtered list the adapter counts and binds from. applyFilter
 * rebuilds showKeys from allImageKeys, and setFilter and addKey run it before refreshing every
 * row. The constructor does not apply the filter, so rows start from showKeys as passed in.
 */
package epic.mychart.android.library.general

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.core.session.theme.ThemeImageLoader
import epic.mychart.android.library.R

/**
 * Lists SVG image keys, showing each one rasterized and as rendered by a WebView.
 */
class SvgImageAdapter(
    private val imageLoader: ThemeImageLoader,
    private val allImageKeys: MutableList<String>,
    private var showKeys: MutableList<String>,
    private var filter: String
): RecyclerView.Adapter<SvgImageAdapter.SvgViewHolder>() {
    class SvgViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.svg_text)
        val imageView: ImageView = view.findViewById(R.id.svg_image)
        val webView: WebView = view.findViewById(R.id.svg_webview)
        val remakeButton: Button = view.findViewById(R.id.svg_remake)
    }

    /**
     * A blank or whitespace-only filter shows every key. Otherwise matching is a case-insensitive
     * substring test; for example, "Arrow" matches "icon_arrow_left".
     */
    private fun applyFilter() {
        if(filter.isBlank()){
            showKeys.clear()
            showKeys.addAll(allImageKeys)
            return
        }
        showKeys.clear()
        allImageKeys.forEach {
            if(it.lowercase().contains(filter.lowercase())){
                showKeys.add(it)
            }
        }
    }

    private fun reloadImage(key:String, view:View){
        // Requests the key again with an empty callback, so this call updates no view itself.
        imageLoader.loadImageWithError(key) {}
    }

    override fun getItemCount(): Int {
        return showKeys.size
    }

    override fun onBindViewHolder(viewHolder: SvgViewHolder, i: Int) {
        val key = showKeys[i]
        // The tag records which key a recycled row now shows, so the check in the callback can
        // reject results for an earlier key.
        viewHolder.itemView.tag = key
        imageLoader.loadImageWithError(key) {
            // Only a result whose key matches the key currently bound to this row updates it.
            if(key == it.key && viewHolder.itemView.tag == key) {
                viewHolder.imageView.setImageBitmap(it.bitmap)
                // Errors are joined with commas. With no errors the text ends in ": " and is shown
                // in black; with any errors it is red.
                viewHolder.textView.text = "$key: ${it.errors.joinToString(", ")}"
                if(it.errors.isEmpty()) {
                    viewHolder.textView.setTextColor(Color.BLACK)
                } else {
                    viewHolder.textView.setTextColor(Color.RED)
                }
            }
        }
        // The key is placed into the markup as it is, and a 150x150 svg references that symbol in
        // the remote sprite.
        val imageDiv = "<html><head></head><body style=\"margin: 0px;\"><svg width=\"150\" height=\"150\"><use xlink:href=\"https://svg-library.example/env/en-US/images/library.svg#$key\"></use>    </svg></body></html>"
        // The base URL resolves relative references in the loaded markup against the sprite host.
        viewHolder.webView.loadDataWithBaseURL("https://svg-library.example/env/", imageDiv, "text/html", "UTF-8", null)
        viewHolder.remakeButton.setOnClickListener {reloadImage(key, it)}
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setFilter(newFilter: String){
        // The filter must be stored first because applyFilter reads the field.
        filter = newFilter
        applyFilter()
        notifyDataSetChanged()
    }


    @SuppressLint("NotifyDataSetChanged")
    fun addKey(key:String, index:Int?=null) {
        if(index != null) {
            // The index refers to allImageKeys, not the visible list, so where the key appears
            // depends on the filter. An index outside 0..size throws IndexOutOfBoundsException.
            allImageKeys.add(index, key)
        } else {
            allImageKeys.add(key)
        }
        applyFilter()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SvgViewHolder {
        return SvgViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.wp_svg_item_svg_row,viewGroup,false))
    }
}
