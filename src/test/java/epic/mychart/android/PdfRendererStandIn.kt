package epic.mychart.android

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.FileInputStream

/**
 * Stand-in for the device's PDF renderer (the system's PdfRenderer, whose native part android-all cannot run on the
 * JVM): it reads the document's pages from its page objects, and each page is a letter-size white page.
 */
@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject
    private lateinit var renderer: PdfRenderer
    private var pages = 0

    @Implementation
    protected fun __constructor__(fd: ParcelFileDescriptor, params: LoadParams?) {
        val text = String(FileInputStream(fd.fileDescriptor).apply { channel.position(0) }.readBytes(), Charsets.ISO_8859_1)
        pages = Regex("/Type\\s*/Page(?!s)").findAll(text).count()
    }

    @Implementation
    protected fun __constructor__(fd: ParcelFileDescriptor) = __constructor__(fd, null)

    @Implementation
    protected fun getPageCount(): Int = pages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        val constructor = PdfRenderer.Page::class.java.declaredConstructors.first { it.parameterTypes.size == 2 }
        constructor.isAccessible = true
        return constructor.newInstance(renderer, index) as PdfRenderer.Page
    }

    @Implementation
    protected fun close() {}

    /** A page of the stand-in renderer. */
    @Implements(PdfRenderer.Page::class)
    class Page {
        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {}

        @Implementation
        protected fun getWidth(): Int = 612

        @Implementation
        protected fun getHeight(): Int = 792

        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}

        @Implementation
        protected fun close() {}
    }
}
