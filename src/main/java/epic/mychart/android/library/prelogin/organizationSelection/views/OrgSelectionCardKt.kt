/*
 * Draws one selectable card for an organization in the selection list: a logo or name, a checkbox,
 * brand-name and mnemonic lines highlighted against the current search, and a collapsible location
 * list. Selection starts from OrgSelectionActivity.orgState, and the tap handler, the
 * accessibility toggle and the checkbox each flip the card's isSelected state and then call
 * recordSelectedOrganization to add or remove the server in orgState.selectedServers. The
 * checkbox's measured height flows through WidthTracker into imageWidth, which sizes the spacer
 * through LogoConstraints; RowConstraints places the logo between spacer and checkbox, and
 * FooterConstraints puts the text column below the logo in the same span. orgState is also shared
 * for hidden logo URLs and the selected country filter, which reorders and bolds locations.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import android.content.Context
import android.widget.ImageView

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.constraintlayout.compose.ConstraintLayout

import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.compose.button.ButtonIconPlacement
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource
import com.brivitra.patientengagement.core.search.SearchResult
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import com.brivitra.patientengagement.core.utilities.StringUtils

import epic.mychart.android.library.R
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity

/**
 * Builds the whole card; selection, keyboard hiding and accessibility handling are set up here and
 * handed to the child layout through remembered callback objects.
 */
@Composable
internal fun OrgSelectionCard(
    modifier: Modifier = Modifier,
    webServer: WebServer,
    searchResult: SearchResult
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val borderColor = Color(0xFF7ABAE2)
    // Remembered with no keys, so orgState is read only the first time this card enters
    // composition; later changes to phonebookList or selectedServers do not update an existing
    // card.
    val isSelected = remember {
        mutableStateOf(
            OrgSelectionActivity.orgState.phonebookList.contains(webServer) ||
                OrgSelectionActivity.orgState.selectedServers.contains(webServer)
        )
    }
    // The selected look reuses one color for the border and divider and a half-alpha copy of it
    // for the background; unselected cards keep a 1 dp transparent border so the card does not
    // change size when toggled.
    val backgroundColor = if (isSelected.value) borderColor.copy(alpha = 0.5f) else Color.Transparent
    val cardBorder = if (isSelected.value) BorderStroke(1.dp, borderColor) else BorderStroke(1.dp, Color.Transparent)
    val outlineColor = if (isSelected.value) borderColor else colorResource(id = R.color.wp_VeryLightGrey)
    val keyboardController = LocalSoftwareKeyboardController.current
    // Starts at 48 dp and is overwritten with the checkbox's measured height once it is laid out;
    // the spacer reads it, so the spacer ends up as wide as the checkbox is tall.
    val imageWidth = remember { mutableStateOf(48.dp) }

    // Passing true merges the semantics of the card's children, so accessibility services treat
    // the logo, checkbox and text as one node.
    var cardModifier = modifier
        .semantics(
            true
        ) { }
        .padding(start = 8.dp, end = 8.dp)
        .pointerInput(Unit) {
            // Taps only toggle while accessibility is off; with it on, the toggleable modifier
            // added below handles activation, and this handler does nothing.
            detectTapGestures(onTap = {
                if (!AccessibilityUtil.isAccessibilityEnabled(context)) {
                    keyboardController?.hide()
                    // isSelected is flipped before recording because recordSelectedOrganization is
                    // given the new value, e.g. a card that was unselected becomes true and its
                    // server is added.
                    isSelected.value = !isSelected.value
                    recordSelectedOrganization(isSelected.value, webServer)
                }
            })
        }
    // Checked once per composition; when accessibility is on the card is exposed as a
    // checkbox-role toggle whose value mirrors isSelected, so services can read and change the
    // state.
    if (AccessibilityUtil.isAccessibilityEnabled(context)) {
        cardModifier = cardModifier.toggleable(
            value = isSelected.value,
            role = Role.Checkbox,
            onValueChange = {
                isSelected.value = it
                recordSelectedOrganization(isSelected.value, webServer)
            }
        )
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        border = cardBorder,
        elevation = 2.dp,
    ) {
        // Column is a vertical layout to stack content
        Column(
            modifier = Modifier
                .background(backgroundColor)
                .padding(top = 8.dp, bottom = 8.dp)
        ) {
            // cardModifier goes on this layout only, so taps on the location list below it never
            // toggle the selection.
            ConstraintLayout(modifier = cardModifier) {
                val (checkbox, spacer, logo, footer) = createRefs()
                // Square spacer sized by the checkbox's measured height
                Spacer(modifier = Modifier.constrainAs(spacer, remember { LogoConstraints(imageWidth) }))
                // The constraint and semantics objects are remembered with the references or
                // server as keys, so the same instances are reused across recompositions instead
                // of being rebuilt each time.
                val logoConstraints = remember(checkbox, spacer) { RowConstraints(checkbox, spacer) }
                val logoSemantics = remember(webServer) { OrgNameSemantics(webServer) }
                OrganizationLogo(
                    modifier = Modifier
                        .constrainAs(logo, logoConstraints)
                        .semantics(properties = logoSemantics),
                    logoUrl = webServer.brandLogoUrl,
                    webServer = webServer
                )
                val isChecked = isSelected.value
                val checkboxColors = CheckboxDefaults.colors(checkedColor = Color(0, 145, 234))
                // Keyed on density because WidthTracker converts pixels to Dp with it; a density
                // change rebuilds the tracker.
                val widthTracker = remember(density) { WidthTracker(imageWidth, density) }
                val checkboxSemantics = remember(webServer) { OrgNameDescription(webServer) }
                // isSelected comes from remember, so only the keyboard controller and server need
                // to be keys for the handler to stay current.
                val toggleChangeHandler = remember(keyboardController, webServer) {
                    ToggleChangeHandler(isSelected, keyboardController, webServer)
                }
                // The checkbox is drawn from isSelected, so a change made through the card tap or
                // the accessibility toggle shows up here on the next recomposition.
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = toggleChangeHandler,
                    modifier = Modifier
                        .constrainAs(checkbox, CenterConstraints.instance)
                        .onGloballyPositioned(widthTracker)
                        .semantics(properties = checkboxSemantics),
                    colors = checkboxColors
                )
                val footerConstraints = remember(logo, checkbox, spacer) { FooterConstraints(logo, checkbox, spacer) }
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .constrainAs(footer, footerConstraints),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Column(
                        modifier = Modifier.padding(start = 8.dp, end = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The brand-name line is skipped when it equals the standard app name
                        // resource, compared ignoring case; any other brand name is shown with the
                        // search words highlighted.
                        if (!context.getString(R.string.wp_standard_app_name_name)
                                .equals(webServer.myChartBrandName, ignoreCase = true)
                        ) {
                            MyChartText(
                                highlightMatches(
                                    webServer.myChartBrandName,
                                    searchResult.searchText,
                                    searchResult.matchFlags,
                                    FontRamp.Body
                                ),
                                textAlign = TextAlign.Center
                            )
                        }
                        // Each mnemonic line is shown only when some word of the search text is
                        // exactly a word of one of the listed mnemonics and the search text is not
                        // the brand name itself.
                        if (mnemonicContains(
                                searchResult.searchText,
                                webServer.mnemonics,
                                webServer.myChartBrandName
                            )
                        ) {
                            MnemonicText(
                                text = searchResult.searchText,
                                matchFlags = searchResult.matchFlags,
                                fkaMnemonics = webServer.mnemonics,
                                label = context.getString(R.string.wp_org_selection_aka_mnemonics_label)
                            )
                        }
                        if (mnemonicContains(
                                searchResult.searchText,
                                webServer.fkMnemonics,
                                webServer.myChartBrandName
                            )
                        ) {
                            MnemonicText(
                                text = searchResult.searchText,
                                matchFlags = searchResult.matchFlags,
                                fkaMnemonics = webServer.fkMnemonics,
                                label = context.getString(R.string.wp_org_selection_fka_mnemonics_label)
                            )
                        }
                    }
                }
            }
            // A null locations array is treated as empty, which draws only the divider and an
            // empty text line.
            LocationListView(
                locations = webServer.locations ?: emptyArray(),
                moreLocations = outlineColor
            )
        }
    }
}

/**
 * Shows the logo at 200 dp wide and 200 / 2.783, about 71.9 dp, tall, or the organization name in
 * its place when logoUrl is null or the URL is known to be hidden.
 */
@Composable
private fun OrganizationLogo(modifier: Modifier, logoUrl: String?, webServer: WebServer) {
    val context = LocalContext.current
    // The data source hands back logoUrl. It is rebuilt only when that URL changes.
    val imageDataSource = remember(logoUrl) { ICacheableImageDataSource { logoUrl } }
    // Set to true by the image's loading listener; the organization name is then shown instead of the logo
    val showOrganizationName = remember {
        // Seeding from hiddenLogoUrls means a URL that triggered the loading listener once is
        // shown as text at once by every later card with that URL, without loading it again.
        mutableStateOf(logoUrl in OrgSelectionActivity.orgState.hiddenLogoUrls)
    }
    val logoWidth = 200.dp
    val logoHeight = (200 / 2.783).dp

    // Both branches apply the caller's modifier, so the logo constraints and the semantics attach
    // to whichever of the two is drawn.
    if (!showOrganizationName.value && logoUrl != null) {
        Column(
            modifier = modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AndroidView(
                factory = {
                    LoadImageView(context, imageDataSource, logoUrl, showOrganizationName)
                },
                modifier = Modifier.height(logoHeight).width(logoWidth)
            )
        }
    } else {
        Row(
            modifier = modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MyChartText(
                text = webServer.organizationName ?: "",
                modifier = modifier.fillMaxWidth().width(logoWidth),
                fontRamp = FontRamp.Body,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Keeps orgState.selectedServers in step with a card's checkbox: checked adds the server,
 * unchecked removes it; phonebookList is not changed here.
 */
internal fun recordSelectedOrganization(
    checked: Boolean,
    webServer: WebServer
) {
    if (checked) {
        OrgSelectionActivity.orgState.selectedServers.add(webServer)
    } else {
        OrgSelectionActivity.orgState.selectedServers.remove(webServer)
    }
}


/**
 * Returns true when any mnemonic shares a whole word with the search text, e.g. search "Star" and
 * mnemonic "North Star" gives true; words are split on single spaces and compared
 * case-sensitively, so "star" would give false, and an empty mnemonic array gives false.
 */
private fun mnemonicContains(
    searchText: String,
    fkaMnemonics: Array<String>,
    brandName: String
): Boolean {
    val matchesBrandName = searchText.equals(brandName, ignoreCase = true)
    // A search that equals the brand name, ignoring case, never shows mnemonic lines, even when a
    // mnemonic also contains that text.
    if (matchesBrandName) {
        return false
    }

    val searchWords = searchText.split(" ")
    fkaMnemonics.forEach { mnemonic ->
        // A mnemonic matches when one of its words is a word of the search text
        val mnemonicWords = mnemonic.split(" ")
        val hasMatch =
            mnemonicWords.any { word -> searchWords.contains(word) }
        if (hasMatch) {
            return true
        }
    }
    return false
}

/**
 * Creates the platform image view used inside AndroidView, starts loading through the data source
 * and sets FIT_CENTER scaling.
 */
private fun LoadImageView(
    context: Context,
    imageDataSource: ICacheableImageDataSource,
    logoUrl: String,
    showOrganizationName: MutableState<Boolean>,
): ImageLoaderImageView {
    return ImageLoaderImageView(context).apply {
        loadImage(imageDataSource, null, null, null, null)
        // When the listener fires, the URL is recorded in the shared hidden set and the card
        // switches to showing the organization name.
        setLoadingListener {
            OrgSelectionActivity.orgState.hiddenLogoUrls.add(logoUrl)
            showOrganizationName.value = true
        }
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
}

/**
 * Builds one line made of the label, then every mnemonic that shares a word with the search text,
 * each highlighted with highlightMatches and separated by commas; e.g. label L with mnemonics
 * ["ABC Clinic", "XYZ"] and search "ABC" gives "L ABC Clinic".
 */
@Composable
private fun MnemonicText(
    text: String,
    matchFlags: BooleanArray,
    fkaMnemonics: Array<String>,
    label: String,
) {
    // An empty or null search text draws nothing, not even the label.
    if (StringUtils.isNullOrEmpty(text)) {
        return
    }
    val segments = mutableListOf<MyChartTextSegment>()
    segments.add(MyChartTextSegment(text = "$label ", fontRamp = FontRamp.Subtle))
    val searchWords = text.split(" ")
    fkaMnemonics.forEach { mnemonic ->

        val mnemonicWords = mnemonic.split(" ")
        val hasMatch = mnemonicWords.any { word -> searchWords.contains(word) }
        // Mnemonics are matched by the same case-sensitive whole-word rule as mnemonicContains, so
        // the caller's check and this filter agree on which entries appear.
        if (!hasMatch) return@forEach
        // More than one segment means a mnemonic already follows the label segment, so only the
        // second and later mnemonics get a leading comma.
        if (segments.count() > 1) {
            segments.add(MyChartTextSegment(text = ", ", fontRamp = FontRamp.Subtle))
        }
        segments.addAll(highlightMatches(
            mnemonic,
            text,
            matchFlags,
            FontRamp.Subtle
        ))
    }
    MyChartText(
        segments, textAlign = TextAlign.Center
    )
}

@Composable
private fun LocationListView(locations: Array<String>, moreLocations: Color) {
    // Seeded once from the first locations passed in. The filter step below reorders a fresh copy
    // of this list on each composition.
    val locationValues = remember { locations.toList() }.toMutableStateList()
    val expanded = remember { mutableStateOf(false) }
    // The filter moves at most one entry to the front: the first location, in the original order,
    // that exactly equals the filter's countryName or stateCode; e.g. [A, WI, B] with stateCode
    // "WI" becomes [WI, A, B].
    val locationFilter = OrgSelectionActivity.orgState.selectedCountry.value
    if (locationFilter != null) {
        for (location in locations) {
            if (location == locationFilter.countryName || location == locationFilter.stateCode) {
                locationValues.remove(location)
                locationValues.add(0, location)
                break
            }
        }
    }
    // joinToString uses ", " as its default separator, which the split(", ") below relies on to
    // get the entries back; a location that itself contains ", " comes back as two entries.
    val joinedLocations = locationValues.joinToString { it }

    // More than three locations are collapsed to the first three of the reordered list followed by
    // "...", e.g. five locations show "A, B, C..." until expanded.
    val locationsText =
        if (locations.size > 3 && !expanded.value) summarizeLocations(locationValues) else joinedLocations
    Divider(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
        color = moreLocations,
        thickness = 1.dp
    )
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MyChartText(
            buildLocationSegments(locationsText.split(", ").toTypedArray()), textAlign = TextAlign.Center
        )

        // The toggle button appears only above three locations; its text gets the hidden count,
        // e.g. 5 locations pass "2", and the chevron is turned 180 degrees while expanded.
        if (locations.size > 3) {
            val expandedText =
                if (expanded.value) stringResource(R.string.wp_org_selection_locations_hide) else stringResource(
                    R.string.wp_org_selection_locations_show_more, (locations.size - 3).toString()
                )
            StandardButton(
                text = expandedText,
                testTag = "orgSelectionCard_toggleLocations",
                icon = CoreButtonImageSpec.drawable(
                    R.drawable.chevrondown, rotationDegrees = if (expanded.value) 180f else 0f
                ),
                iconPlacement = ButtonIconPlacement.End,
                onPress = {
                    expanded.value = !expanded.value
                },
            )
        }
    }
}


/**
 * Reads exactly three entries; its only caller checks locations.size > 3 first.
 */
private fun summarizeLocations(locationValues: SnapshotStateList<String>): String {
    return "${locationValues[0]}, ${locationValues[1]}, ${locationValues[2]}..."
}

/**
 * Returns display segments for textToShow with the characters flagged in matchFlags made bold,
 * where matchFlags is indexed by character position in matchedTerm.
 */
fun highlightMatches(
    textToShow: String,
    matchedTerm: String,
    matchFlags: BooleanArray,
    fontRamp: FontRamp
): MutableList<MyChartTextSegment> {

    val segments = mutableListOf<MyChartTextSegment>()

    val textWords = textToShow.split(" ")
    val matchedContains = matchedTerm.split(" ")
    fun isMatchingWord(
        word: String, matchedContains: List<String>
    ): Boolean {
        return matchedContains.any { contains ->
            word.equals(
                contains, ignoreCase = true
            )
        }
    }

    // Whole-text match, ignoring case: one segment per character of matchedTerm, bold where the
    // flag is true and plain past the end of the flags; e.g. text "Care", term "care", flags
    // [T,T,F,F] gives bold "c","a" then plain "r","e", shown in the search term's casing.
    val isFullMatch = matchedTerm.equals(textToShow, ignoreCase = true)
    if (isFullMatch) {
        var index = 0
        matchedTerm.forEach { char ->
            if (index < matchFlags.size && matchFlags[index]) {
                segments.add(
                    MyChartTextSegment(
                        text = char.toString(),
                        fontRamp = fontRamp,
                        attributes = listOf(MyChartTextSegmentAttribute.BOLD),
                    )
                )
            } else {
                // Default text
                segments.add(
                    MyChartTextSegment(
                        text = char.toString(),
                        fontRamp = fontRamp,
                    )
                )
            }
            index++
        }
        return segments
    }

    // Otherwise each word of textToShow is kept as one plain segment unless it equals a search
    // word ignoring case, with a single space segment between words.
    textWords.forEachIndexed { index, word ->
        val wordIsMatched = isMatchingWord(word, matchedContains)

        if (index > 0) {
            // Adds the spacing between words
            segments.add(
                MyChartTextSegment(
                    text = " ",
                    fontRamp = fontRamp
                )
            )
        }

        // offset is reset for each word and moves through the search terms so that it points at
        // where each term starts in matchedTerm.
        var offset = 0 // Tracks the current matched flag index
        if (wordIsMatched) {
            // Example: text "North Star", term "star north"; for "North", "star" is skipped and
            // offset becomes 5, then "north" matches and uses flags 5 to 9; if a search word
            // repeats, its characters are emitted once per repetition.
            matchedContains.forEach { term ->
                if (word.equals(
                        term, ignoreCase = true
                    )
                ) {
                    term.forEachIndexed { charIndex, char ->
                        val charText = char.toString()
                        val globalIndex = offset + charIndex
                        if (globalIndex < matchFlags.size && matchFlags[globalIndex]) {
                            segments.add(
                                MyChartTextSegment(
                                    text = charText,
                                    fontRamp = fontRamp,
                                    attributes = listOf(MyChartTextSegmentAttribute.BOLD),
                                )
                            )
                        } else {
                            segments.add(
                                MyChartTextSegment(
                                    text = charText,
                                    fontRamp = fontRamp,
                                )
                            )
                        }
                    }
                }
                offset += term.length + 1 // +1 is the space between each of the matches
            }
        } else {
            segments.add(
                MyChartTextSegment(
                    text = word,
                    fontRamp = fontRamp,
                )
            )
        }
    }
    return segments
}

/**
 * Turns the location entries into comma-separated segments, bolding them only when a country
 * filter is set.
 */
private fun buildLocationSegments(locations: Array<String>): List<MyChartTextSegment> {
    val fontRamp = FontRamp.Subtle

    // No filter selected: every location is plain.
    if (OrgSelectionActivity.orgState.selectedCountry.value == null) {
        // Show all locations without bolding, separated by commas
        val segments = mutableListOf<MyChartTextSegment>()
        locations.forEachIndexed { index, location ->
            if (index > 0) {
                segments.add(MyChartTextSegment(text = ", ", fontRamp = fontRamp))
            }
            segments.add(
                MyChartTextSegment(
                    text = location,
                    fontRamp = fontRamp
                )
            )
        }
        return segments
    }

    // Bold the locations matching the filter's display name, or all of them when it has none
    val selectedName = OrgSelectionActivity.orgState.selectedCountry.value?.stateCode

    val segments = mutableListOf<MyChartTextSegment>()
    // With a filter, an entry is bold when it equals the filter's stateCode ignoring case, e.g.
    // stateCode "wi" bolds "WI", or every entry is bold when stateCode is null; countryName is not
    // compared here.
    locations.forEachIndexed { index, location ->

        if (index > 0) {
            segments.add(MyChartTextSegment(text = ", ", fontRamp = fontRamp))
        }

        val attributes = mutableListOf<MyChartTextSegmentAttribute>()
        if (selectedName == null || location.equals(selectedName, ignoreCase = true)) {
            attributes.add(MyChartTextSegmentAttribute.BOLD)
        }

        segments.add(
            MyChartTextSegment(
                text = location,
                fontRamp = fontRamp,
                attributes = attributes
            )
        )
    }
    return segments
}
