package com.brivitra.patientengagement.core.file

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ApplicationType
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.compose.alert.ShareWarningAlert
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.LinkButton
import com.brivitra.patientengagement.core.compose.button.LocalPETheme
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.file.pdf.PDFView
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import com.brivitra.patientengagement.core.web.MimeType
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener
import java.io.File
import java.nio.file.Files
import java.util.UUID

@Composable
fun FileView(
    modifier: Modifier = Modifier,
    fileUri: Uri,
    mimeType: MimeType
) {
    val theme = LocalPETheme.current
    val context = LocalContext.current

    // The lazy delegate only resolves a path and does not touch disk. The same path is kept for
    // the life of this composition, so each retry and the final cleanup all refer to one
    // directory.
    val cacheFile by remember { lazy { createTempShareFile(context) } }
    var shareResult: Result<Uri>? by remember { mutableStateOf(null) }
    var floatingShareVisible by remember { mutableStateOf(true) }
    val shareWarningVisible = remember { mutableStateOf(false) }

    // This launcher receives the result of the chooser, including the save-document entry added by
    // addInitialIntents. When that entry is used, the result data holds the Uri the user picked,
    // and the file is written there.
    val startForResult = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            writeFileToResultUri(context, result, fileUri)
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Leaving the composition removes the share directory along with the copy inside it.
            // If nothing was ever shared, this only resolves the path, and deleteRecursively
            // returns without error on a missing path.
            cacheFile.deleteRecursively()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(theme.getBrandedColor(IPETheme.BrandedColor.BACKGROUND_COLOR))
            .padding(8.dp)
    ) {
        var passwordProtected by remember { mutableStateOf(false) }
        if (passwordProtected) {
            ZeroStateFileView(
                modifier = Modifier.align(Alignment.Center),
                onClick = { shareWarningVisible.value = true }
            )
            // Once the PDF reports a password, the zero state replaces the viewer, and the
            // floating share button stays available.
            floatingShareVisible = true
        }
        else if (mimeType == MimeType.PDF) {
            PDFView(
                pdfUri = fileUri,
                onError = { errorCode ->
                    if (errorCode == IOnPdfLoadListener.PdfErrorCode.PASSWORD_PROTECTED) {
                        // Only a password error switches to the zero state. Other PDF errors leave
                        // the viewer in place.
                        passwordProtected = true
                    }
                }
            )
        }
        else {
            ZeroStateFileView(
                modifier = Modifier.align(Alignment.Center),
                onClick = { shareWarningVisible.value = true }
            )
            // For non-PDF files, the zero state's link already offers sharing, so the floating
            // button is hidden. The PDF branch leaves the flag at its initial true.
            floatingShareVisible = false
        }
        // The floating button appears only when the host is MyChart. It is also hidden when no
        // application API is available.
        if (getApplicationAPI()?.getApplicationType() == ApplicationType.MyChart && floatingShareVisible) {
            FloatingShareButton(
                onClick = { shareWarningVisible.value = true },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
            )
        }
        if (shareWarningVisible.value) {
            ShareWarningAlert(
                isPresentedState = shareWarningVisible,
                onAllowShare = {
                    // Shares the file by opening an intent to the system share chooser,
                    // copying it to the share directory first if not already done.
                    if (shareResult != null) {
                        if (shareResult?.isFailure == true) {
                            // A successful copy is reused rather than redone. Files.copy without
                            // REPLACE_EXISTING throws when the target already exists, so a second
                            // copy into the same directory would fail.
                            shareResult = copyToShareDirectory(context, cacheFile, fileUri)
                        }
                    } else {
                        shareResult = copyToShareDirectory(context, cacheFile, fileUri)
                    }
                    shareResult?.getOrNull()?.let { shareFileIntent(context, startForResult, it) } ?: run {
                        Toast.makeText(
                            context,
                            context.getString(R.string.wp_file_view_share_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
        }
    }
}

/**
 * Populate the Uri of a location to put a new file to save in this intent.
 *
 * @param context Application context.
 * @param contentUri Uri pointing to the content to be saved.
 */
fun Intent.addInitialIntents(context: Context, contentUri: Uri) {
    putExtra(
        Intent.EXTRA_INITIAL_INTENTS,
        arrayOf(createSaveFileIntent(
            context = context,
            contentUri = contentUri,
            fileName = contentUri.getFileDisplayName(context)
        ))
    )
}

private fun getPatientName(): String {
    return ""
}

fun Uri.getFileDisplayName(context: Context): String {
    // The query, because it only applies to a single document, returns only
    // one row. There's no need to filter, sort, or select fields,
    // because we want all fields for one document.
    val displayName = context.contentResolver.query(this, null, null, null, null)?.use { cursor ->
        // This should just return one row, move to first.
        cursor.moveToFirst()

        // Note it's called "Display Name". This return from query is the
        // human-readable name of the item.
        val displayNameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // getColumnIndex returns -1 when the provider has no display-name column. takeIf skips
        // getString in that case, so the code falls back to the path segment.
        cursor.takeIf { displayNameColumn >= 0 }?.getString(displayNameColumn)
    }
    // A null value covers both a null cursor and a missing column.
    if (displayName != null) {
        return displayName
    }

    // Fallback to just the last path segment.
    return lastPathSegment ?: ""
}

/**
 * Wrapper around [Intent.ACTION_CREATE_DOCUMENT] to create a document intent for the specified
 * content Uri and provided fileName, prompting the user to select a location and provide a file
 * name for the document to be saved.
 *
 * Creates an Intent with a category [Intent.CATEGORY_OPENABLE]. The provided content is resolved
 * for the mime-type and the given fileName is set as the title.
 *
 * @param context Application context.
 * @param contentUri Uri of the content to set the creation Intent's MIME-type.
 * @param fileName File name to give this intent.
 *
 * @return Intent prepared for creation to save a new document given a Uri for the document
 * and proposed file name.
 */
fun createSaveFileIntent(
    context: Context,
    contentUri: Uri,
    fileName: String
): Intent {
    val saveFileIntent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        putExtra(Intent.EXTRA_TITLE, fileName)
        type = MimeType.resolveMimeType(context, contentUri)
    }
    return saveFileIntent
}

fun writeFileToResultUri(context: Context, result: ActivityResult, fileUri: Uri) {
    if (result.resultCode == Activity.RESULT_OK) {
        // Nothing is written unless the result carries a destination Uri and both streams open.
        result.data?.data?.let { saveFileUri ->
            context.contentResolver.openInputStream(fileUri)?.use { inputStream ->
                context.contentResolver.openOutputStream(saveFileUri)?.use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        }
    }
}

fun shareFileIntent(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    contentUri: Uri
) {
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_STREAM, contentUri)
        // "This Uri must contain a content: scheme, without a UserID."
        // This is the implied uri which we're sending to other applications to read in the chooser
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        type = MimeType.resolveMimeType(context, contentUri)
    }
    // A null title leaves the chooser with its default system title.
    val shareIntent = Intent.createChooser(sendIntent, null).apply {
        // This puts a "save to device" ACTION_CREATE_DOCUMENT entry next to the normal share
        // targets in the chooser.
        addInitialIntents(context, contentUri)
    }
    launcher.launch(shareIntent)
}

/**
 * Copies the file into the given share directory and returns a content Uri for the copy.
 */
fun copyToShareDirectory(
    context: Context,
    shareDirectory: File,
    fileUri: Uri
): Result<Uri> {
    return runCatching {
        shareDirectory.mkdirs()
        // A null last path segment becomes the literal name "null" through toString.
        val shareFile = shareDirectory.resolve(fileUri.lastPathSegment.toString())
        // Uri.toFile throws for any scheme other than "file", and runCatching turns that into a
        // failed Result. That failure leads to the error toast rather than a crash.
        Files.copy(fileUri.toFile().toPath(), shareFile.toPath())
        // The fourth argument sets the display name that receiving apps see, matching the copied
        // file's name.
        FileProvider.getUriForFile(
            context,
            FileUtil.getFileProviderAuthority(context),
            shareFile,
            shareFile.name
        )
    }
}

/**
 * Returns a new temporary file location within the shared cache directory of the given
 * application context.
 *
 * @param context Application context.
 *
 * @return Reference to a temporary file.
 */
private fun createTempShareFile(context: Context): File {
    val sharedCacheDirectory = FileUtil.getOrCreateDirectory(
        context,
        FileUtil.FileType.MYCHART_INTERNAL_CACHE_SHARED
    )
    // A random name gives each FileView its own share directory, so two open views never overwrite
    // each other's copy. Nothing is created on disk here; copyToShareDirectory makes the
    // directory.
    return sharedCacheDirectory.resolve(UUID.randomUUID().toString())
}

@Composable
private fun ZeroStateFileView(modifier: Modifier = Modifier, onClick: () -> Unit) {
    BoxWithConstraints(
        modifier = modifier.padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        val density: Density = LocalDensity.current
        // The icon is 20% of the smaller maximum constraint. For example, maxWidth 1000 px and
        // maxHeight 1500 px give 200 px, which is 80 dp at density 2.5. The surrounding Box is
        // then 120 dp.
        val imageSize: Dp = if (constraints.maxWidth < constraints.maxHeight) {
            with(density) {
                (constraints.maxWidth * 0.2).toInt().toDp()
            }
        } else {
            with(density) {
                (constraints.maxHeight * 0.2).toInt().toDp()
            }
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(imageSize * 1.5f),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.folder_with_heart),
                    contentDescription = null,
                    modifier = Modifier
                        .size(imageSize)
                        .drawBehind {
                            // A radius of 0.75 × width makes the circle's diameter 1.5 × the icon.
                            // That exactly fills the 1.5× Box around it.
                            drawCircle(color = Color.White, radius = (size.width * 0.75).toFloat())
                        }
                )
            }
            MyChartText(
                text = stringResource(id = R.string.wp_file_view_file_cannot_be_displayed_title),
                modifier = Modifier.padding(top = 8.dp),
                fontRamp = FontRamp.H4,
                textAlign = TextAlign.Center
            )
            MyChartText(
                text = stringResource(
                    id = R.string.wp_file_view_file_cannot_be_displayed_detailed,
                    getPatientName()
                ),
                modifier = Modifier.padding(top = 8.dp),
                textAlign = TextAlign.Center
            )
            LinkButton(
                text = stringResource(id = R.string.wp_file_view_file_cannot_be_displayed_link),
                testTag = "fileView_openExternally",
                modifier = Modifier.padding(top = 8.dp),
                onPress = onClick
            )
        }
    }
}

@Composable
private fun FloatingShareButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier = modifier
        .shadow(3.dp, RoundedCornerShape(50), false)
        .clip(RoundedCornerShape(50))
        .background(Color.White)
    ) {
        val icon = CoreButtonImageSpec.vector(Icons.Rounded.Share)
        LinkButton(
            text = stringResource(id = R.string.wp_file_view_share),
            testTag = "fileView_share",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 1.dp),
            icon = icon,
            iconSize = 20.dp,
            onPress = onClick
        )
    }
}
