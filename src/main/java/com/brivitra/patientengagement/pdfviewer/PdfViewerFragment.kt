/*
 * Renders each page of a PDF, read from a content URI, into a bitmap row of a RecyclerView. The
 * URI is kept in the fragment arguments, so onViewCreated can open it and reloadPdfFile can
 * replace it. openPdf keeps a file descriptor and a PdfRenderer in fields until closePdf releases
 * them, which happens before every open and in onDestroyView. PageAdapter renders each page when
 * it is bound, at the list's width at that moment.
 */
package com.brivitra.patientengagement.pdfviewer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfScrollChangeListener
import com.google.android.material.snackbar.Snackbar
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Shows the pages of a PDF file, one below the other, scaled to the width of the view.
 *
 * Load results go to the listener set with [setOnPdfLoadListener], or else to the parent fragment
 * or activity when it is an [IOnPdfLoadListener]; scrolling is reported the same way to an
 * [IOnPdfScrollChangeListener]. After a load a snackbar tells the page count, unless
 * [disableSnackbar] was called.
 */
class PdfViewerFragment : Fragment() {

    private var loadListener: IOnPdfLoadListener? = null
    private var showSnackbar = true
    /**
     * Opened together with renderer and released after it, because the renderer reads from this
     * descriptor.
     */
    private var descriptor: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    /**
     * Non-null only between onViewCreated and onDestroyView; openPdf does nothing while it is
     * null.
     */
    private var recyclerView: RecyclerView? = null

    fun setOnPdfLoadListener(listener: IOnPdfLoadListener?) {
        loadListener = listener
    }

    fun disableSnackbar() {
        showSnackbar = false
    }

    /** Shows the PDF at [uri] in place of the current one. */
    fun reloadPdfFile(uri: Uri) {
        (arguments ?: Bundle().also { arguments = it }).putParcelable(ARG_URI, uri)
        // Before the view exists, storing the URI is enough, because onViewCreated opens whatever
        // the arguments hold.
        if (recyclerView != null) openPdf(uri)
    }

    /** Draws the pages again, e.g. after the view changed size. */
    fun refreshView() {
        // Rebinding re-renders the visible pages, and each bind reads the list's current width.
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The offset is measured by the RecyclerView from its laid-out rows, and the
                    // listener is looked up again on every scroll.
                    scrollListener()?.onScrollChanged(recyclerView.computeVerticalScrollOffset())
                }
            })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view as RecyclerView
        // With no arguments or no URI, nothing is shown and no listener is told.
        arguments?.let { BundleCompat.getParcelable(it, ARG_URI, Uri::class.java) }?.let { openPdf(it) }
    }

    override fun onDestroyView() {
        recyclerView = null
        closePdf()
        super.onDestroyView()
    }

    /**
     * An explicitly set listener wins, then the parent fragment, then the activity.
     */
    private fun loadListener(): IOnPdfLoadListener? =
        loadListener ?: parentFragment as? IOnPdfLoadListener ?: activity as? IOnPdfLoadListener

    private fun scrollListener(): IOnPdfScrollChangeListener? =
        parentFragment as? IOnPdfScrollChangeListener ?: activity as? IOnPdfScrollChangeListener

    private fun openPdf(uri: Uri) {
        // Releases the previous document even when the view is gone and the method returns on the
        // next line.
        closePdf()
        val list = recyclerView ?: return
        // FileNotFoundException extends IOException, so it must be caught first to map to
        // DOWNLOAD_FAILED; a null descriptor is turned into that case.
        val errorCode = try {
            val fd = requireContext().contentResolver.openFileDescriptor(uri, "r")
                ?: throw FileNotFoundException(uri.toString())
            // Stored before PdfRenderer is built, so that if the constructor throws, closePdf
            // still closes the descriptor.
            descriptor = fd
            renderer = PdfRenderer(fd)
            null
        } catch (e: SecurityException) {
            IOnPdfLoadListener.PdfErrorCode.PASSWORD_PROTECTED
        } catch (e: FileNotFoundException) {
            IOnPdfLoadListener.PdfErrorCode.DOWNLOAD_FAILED
        } catch (e: IOException) {
            IOnPdfLoadListener.PdfErrorCode.VERSION_NOT_SUPPORTED
        }
        if (errorCode != null) {
            closePdf()
            // Clears the previous document's pages, so a failed load leaves the list empty rather
            // than stale.
            list.adapter = null
            loadListener()?.onError(errorCode)
            return
        }
        val pdf = renderer ?: return
        list.adapter = PageAdapter(pdf)
        loadListener()?.onLoaded()
        if (showSnackbar) {
            // The plural form is chosen by pageCount, and the same count is inserted into the
            // text.
            Snackbar.make(list, resources.getQuantityString(R.plurals.wp_pdf_viewer_page_count, pdf.pageCount, pdf.pageCount), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * The fields are nulled after closing, so a repeated call does nothing more.
     */
    private fun closePdf() {
        renderer?.close()
        renderer = null
        descriptor?.close()
        descriptor = null
    }

    private class PageViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    private class PageAdapter(private val pdf: PdfRenderer) : RecyclerView.Adapter<PageViewHolder>() {

        /**
         * Set when attached, so onBindViewHolder can read the list's width.
         */
        private var list: RecyclerView? = null

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            list = recyclerView
        }

        override fun getItemCount(): Int = pdf.pageCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val imageView = ImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // With full width and wrapped height, adjustViewBounds lets the row take the
                // bitmap's aspect ratio.
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            return PageViewHolder(imageView)
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            // The width is 0 before the first layout, and the page's own width is then used
            // instead.
            val parentWidth = list?.width ?: 0
            // use closes the page after rendering; PdfRenderer allows only one open page at a
            // time.
            pdf.openPage(position).use { page ->
                val width = if (parentWidth > 0) parentWidth else page.width
                // Keeps the page's aspect ratio. For a width of 1080 and a 612×792 page,
                // 1080×792/612 gives 1397. The Long product avoids Int overflow, and a height of
                // at least 1 keeps createBitmap from getting 0.
                val height = (width.toLong() * page.height / page.width).toInt().coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // Without this fill, unpainted page areas would stay transparent rather than
                // white.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                holder.imageView.setImageBitmap(bitmap)
            }
        }
    }

    companion object {
        private const val ARG_URI = "PdfViewerFragment#uri"

        @JvmStatic
        fun newInstance(uri: Uri): PdfViewerFragment =
            PdfViewerFragment().apply { arguments = bundleOf(ARG_URI to uri) }
    }
}
