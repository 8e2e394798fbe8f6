/*
 * Loads an organisation header image into an ImageLoaderImageView inside a Box. Once the view's
 * loading listener fires, the brand name is overlaid as centred text. A remembered showImage flag
 * links the two: it starts false, is set from the listener, and recomposes the Box so the text is
 * added. The view carries the brand name as its content description, so the overlay text is hidden
 * from accessibility.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView

/**
 * Displays the org's login header image with its alternate text.
 */
@Composable
fun OrganizationLoginHeaderImage(
    headerImageDataSource: IImageDataSource?,
    myChartBrandName: String,
    modifier: Modifier
) {
    // remember keeps the flag across recompositions; without it, each recomposition would reset
    // the flag to false.
    val showImage = remember { mutableStateOf(false) }

    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier
    ) {
        // The factory runs only when the view is first created, so the source, scale type and
        // description set here are not reapplied if the parameters change later.
        AndroidView(
            factory = { context ->
                ImageLoaderImageView(context).apply {
                    setLoadingListener { showImage.value = true }
                    loadImage(headerImageDataSource, null, null, null, null)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = myChartBrandName
                }
            },
            modifier = Modifier
                .fillMaxHeight()
                .height(120.dp)
                .align(Alignment.Center),
        )
        // Until the listener sets showImage, the Box holds only the image view.
        if (showImage.value) {
            MyChartText(
                myChartBrandName,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clearAndSetSemantics {}) // should be covered by ImageLoaderImageView
        }
    }
}

@Preview
@Composable
fun PreviewHeaderImage() {
    val context = LocalContext.current
    // The `as` cast throws if the drawable is missing or is not a BitmapDrawable.
    val imageDataSource = LocalImageDataSource(AppCompatResources.getDrawable(context, R.drawable.mychart_header) as BitmapDrawable)
    OrganizationLoginHeaderImage(
        headerImageDataSource = imageDataSource,
        myChartBrandName = "MyChart",
        modifier = Modifier
            .height(120.dp)
            .fillMaxWidth()
            .padding(16.dp)
    )
}

@Preview
@Composable
fun PreviewNoImage() {
    OrganizationLoginHeaderImage(
        headerImageDataSource = null,
        myChartBrandName = "MyChart",
        modifier = Modifier
            .height(120.dp)
            .fillMaxWidth()
            .padding(16.dp)
    )
}
