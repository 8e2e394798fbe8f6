/*
 * Turns a TestResultDetail and its TestComponent items into what the result screen shows: a styled
 * value span, a name-and-unit label, newline-joined specimen lines, a spoken accessibility string
 * and the ordered list of detail sections. buildDetailSections creates each section type in a
 * fixed order and passes it to addSectionIfApplicable, which keeps it only when its shouldDisplay
 * is true. That helper also returns 1 or 0, so the sums give the number handed to the count
 * section. buildSpecimensText calls describeSpecimen once per specimen. Every method is static and
 * they share no state, so they can be called in any order.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.detailsections.TestResultActionsSection;
import epic.mychart.android.library.testresults.detailsections.TestResultAddendaSection;
import epic.mychart.android.library.testresults.detailsections.TestResultAttachmentsSection;
import epic.mychart.android.library.testresults.detailsections.TestResultComponentsSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailActionSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDiagnosisSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDocumentSection;
import epic.mychart.android.library.testresults.detailsections.TestResultFooterSection;
import epic.mychart.android.library.testresults.detailsections.TestResultHeaderSection;
import epic.mychart.android.library.testresults.detailsections.TestResultHtmlComponentSection;
import epic.mychart.android.library.testresults.detailsections.TestResultHtmlNarrativeSection;
import epic.mychart.android.library.testresults.detailsections.TestResultInterpretationSection;
import epic.mychart.android.library.testresults.detailsections.TestResultOrderSection;
import epic.mychart.android.library.testresults.detailsections.TestResultPanelSection;
import epic.mychart.android.library.testresults.detailsections.TestResultComponentCountSection;
import epic.mychart.android.library.testresults.detailsections.TestResultSummarySection;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that build the text and sections shown for a test result.
 */
public final class TestResultsFormatter {

    /**
     * Returns 1 when the section was appended and 0 when it was skipped, so callers can total its
     * results. Callers that ignore the result (header, actions, count, summary, footer) keep those
     * sections out of that total.
     */
    private static int addSectionIfApplicable(TestResultDetailSection section, List<TestResultDetailSection> list) {
        if (section.shouldDisplay()) {
            list.add(section);
            return 1;
        }
        return 0;
    }

    /***
     * Constructs a CharSequence representing the given test component's value (with no units included)
     * @return The constructed CharSequence
     */
    public static CharSequence buildValueSpan(Context context, TestComponent component) {
        // Abnormal components get the abnormal text style over the whole value; all others get the
        // plain value style.
        int styleId = component.isAbnormal() ? R.style.WP_Text_TestResultValueAbnormal : R.style.WP_Text_TestResultValue;
        SpannableStringBuilder value = new SpannableStringBuilder();
        String componentValue = component.getValue();
        // A null, empty or whitespace-only value is replaced by the same placeholder resource
        // string that the accessibility text uses for a missing value.
        value.append(StringUtils.isNullOrWhiteSpace(componentValue) ? context.getString(R.string.wp_testdetail_acc_component_value_null) : componentValue);
        // The span covers index 0 to the current length, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text
        // later inserted at either edge from taking the style.
        value.setSpan(new TextAppearanceSpan(context, styleId), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return value;
    }

    /**
     * Returns null only when the detail or its specimen collection is null. When specimens exist
     * but none yields text, the join of an empty list gives an empty string instead.
     */
    public static String buildSpecimensText(Context context, TestResultDetail testResultDetail) {
        ArrayList<String> specimenStrings = new ArrayList<>();
        if (testResultDetail != null && testResultDetail.getSpecimenCollection() != null) {
            for (TestSpecimen specimen : testResultDetail.getSpecimenCollection().getItems()) {
                String specimenString = describeSpecimen(context, specimen);
                // Specimens for which describeSpecimen returns null are dropped, so no blank lines
                // are joined in. Example: two specimens, the first with a date and a source, the
                // second with nothing set, give a single line with no newline.
                if (!TextUtil.isNullOrEmpty(specimenString)) {
                    specimenStrings.add(specimenString);
                }
            }
            // Each kept description becomes one line, in the collection's item order.
            return TextUtils.join("\n", specimenStrings);
        } else {
            return null;
        }
    }

    /**
     * Chooses one of seven format strings according to which of date, source and type are
     * non-blank, trying the three-field combination first, then the pairs, then single fields. It
     * returns null when all three are blank.
     */
    private static String describeSpecimen(Context context, TestSpecimen specimen) {
        String formattedCollectionDate = "";
        if (specimen.getCollectionInstant() != null) {
            // The date is formatted only when an instant exists. A formatted result that is blank
            // is still treated as a missing date below.
            formattedCollectionDate = DateUtil.formatDate(context, specimen.getCollectionInstant());
        }
        boolean isCollectionDateValid = !StringUtils.isNullOrWhiteSpace(formattedCollectionDate);
        boolean isCollectionSourceValid = !StringUtils.isNullOrWhiteSpace(specimen.getSource());
        boolean isCollectionTypeValid = !StringUtils.isNullOrWhiteSpace(specimen.getType());

        // Example: a date present, a blank source and type "Blood" fail the first two tests and
        // match the date-and-type branch, giving the date-type string filled with the date and
        // "Blood".
        if (isCollectionDateValid && isCollectionSourceValid && isCollectionTypeValid) {
            return context.getString(R.string.wp_test_results_collection_date_source_type,
                    formattedCollectionDate,
                    specimen.getSource(),
                    specimen.getType());
        } else if (isCollectionDateValid && isCollectionSourceValid) {
            return context.getString(R.string.wp_test_results_collection_date_source,
                    formattedCollectionDate,
                    specimen.getSource());
        } else if (isCollectionDateValid && isCollectionTypeValid) {
            return context.getString(R.string.wp_test_results_collection_date_type,
                    formattedCollectionDate,
                    specimen.getType());
        } else if (isCollectionSourceValid && isCollectionTypeValid) {
            return context.getString(R.string.wp_test_results_collection_source_type,
                    specimen.getSource(),
                    specimen.getType());
        } else if (isCollectionDateValid) {
            return context.getString(R.string.wp_test_results_collection_date, formattedCollectionDate);
        } else if (isCollectionSourceValid) {
            return context.getString(R.string.wp_test_results_collection_source, specimen.getSource());
        } else if (isCollectionTypeValid) {
            return context.getString(R.string.wp_test_results_collection_type, specimen.getType());
        }

        // Reached only when date, source and type are all blank.
        return null;
    }

    /***
     * Constructs the list of {@code TestResultDetailSection} items that display the information
     * contained within the test result object
     * @param testResultDetail The test result object for which the sections should be built
     * @return The list of sections, or an empty list if no test result object is provided
     */
    public static List buildDetailSections(TestResultDetail testResultDetail, TestResultSectionListener listener,
                                           IComponentHost componentHost, FragmentActivity fragmentActivity,
                                           String accessCode, PatientContext patientContext) {

        // The list is built fresh on every call, so callers get their own list.
        List<TestResultDetailSection> detailSections = new ArrayList<>();
        // A null detail yields an empty list rather than null, so callers can always iterate the
        // result.
        if (testResultDetail == null) {
            return detailSections;
        }

        // Add the header
        TestResultHeaderSection headerSection = new TestResultHeaderSection(testResultDetail, listener);
        // The header comes first and, like the actions section next, is not added to sectionCount.
        addSectionIfApplicable(headerSection, detailSections);

        TestResultActionsSection actionsSection = new TestResultActionsSection(testResultDetail, listener, componentHost, fragmentActivity, accessCode, patientContext);
        addSectionIfApplicable(actionsSection, detailSections);

        // sectionCount starts here and covers every section from the order section through the
        // grouped component sections. Example: if only the order, document and component block
        // sections display, the count section receives 3.
        int sectionCount = addSectionIfApplicable(new TestResultOrderSection(testResultDetail, listener), detailSections);

        TestResultDetailActionSection actionSection = new TestResultDetailActionSection(testResultDetail, listener);
        sectionCount += addSectionIfApplicable(actionSection, detailSections);

        // Add the document
        TestResultDocumentSection documentSection = new TestResultDocumentSection(testResultDetail, listener);
        sectionCount += addSectionIfApplicable(documentSection, detailSections);

        // Add addenda
        TestResultAddendaSection addendaSection = new TestResultAddendaSection(testResultDetail, listener);
        sectionCount += addSectionIfApplicable(addendaSection, detailSections);

        // Add panels
        TestResultPanelSection panelSection = new TestResultPanelSection(testResultDetail, listener);
        sectionCount += addSectionIfApplicable(panelSection, detailSections);

        // Add the html narrative
        TestResultHtmlNarrativeSection htmlNarrativeSection = new TestResultHtmlNarrativeSection(testResultDetail, listener);
        sectionCount += addSectionIfApplicable(htmlNarrativeSection, detailSections);

        // Add the diagnosis section
        TestResultDiagnosisSection diagnosisSection = new TestResultDiagnosisSection(testResultDetail, listener);
        sectionCount += addSectionIfApplicable(diagnosisSection, detailSections);

        // Add the interpretation section
        TestResultInterpretationSection interpretationSection = new TestResultInterpretationSection(testResultDetail, listener);
        sectionCount += addSectionIfApplicable(interpretationSection, detailSections);

        // Add the attachments section
        TestResultAttachmentsSection attachmentsSection = new TestResultAttachmentsSection(testResultDetail, listener);
        sectionCount += addSectionIfApplicable(attachmentsSection, detailSections);

        // Components with no group name; they all go into one block section.
        ArrayList<TestComponent> nonHtmlComponents = new ArrayList<>();
        // Components with a group name; each one gets its own section after the block.
        List<TestComponent> htmlComponents = new ArrayList<>();

        // Split the components: those with a group name each get their own section after the others
        List<TestComponent> components = testResultDetail.getComponents().getItems();
        for (TestComponent component : components) {
            if (!StringUtils.isNullOrWhiteSpace(component.getGroupName())) {
                htmlComponents.add(component);
                continue;
            }

            nonHtmlComponents.add(component);
        }

        // Add components as a block
        sectionCount += addSectionIfApplicable(new TestResultComponentsSection(nonHtmlComponents, listener), detailSections);

        // Add the html components
        for (TestComponent htmlComponent : htmlComponents) {
            // Each grouped component that displays adds 1 to the count. Example: two grouped
            // components plus a displayed block add 3.
            sectionCount += addSectionIfApplicable(new TestResultHtmlComponentSection(htmlComponent, listener), detailSections);
        }
        // The count section receives the total of the counted sections placed before it and is not
        // counted itself. It must come after the component loop so the total is complete.
        addSectionIfApplicable(new TestResultComponentCountSection(sectionCount), detailSections);

        // Add the summary
        TestResultSummarySection summarySection = new TestResultSummarySection(testResultDetail);
        // The summary and footer come after the count section, are not counted, and end the list
        // in that order.
        addSectionIfApplicable(summarySection, detailSections);

        TestResultFooterSection footerSection = new TestResultFooterSection(testResultDetail, listener);
        addSectionIfApplicable(footerSection, detailSections);

        return detailSections;
    }

    /***
     * Constructs a CharSequence representing the given test component's title (with or without unit display information)
     * @return The constructed CharSequence
     */
    public static CharSequence buildComponentLabel(Context context, TestComponent component) {
        // The unit part always uses the secondary subhead style; only the name style changes with
        // the abnormal flag.
        int suffixStyleId = R.style.WP_Text_Subhead_Secondary;
        int nameStyleId = component.isAbnormal() ? R.style.WP_Text_Body_Abnormal : R.style.WP_Text_Body;

        // Determine if right to left
        boolean isRtl = context.getResources().getBoolean(R.bool.wp_is_right_to_left);
        if (!isRtl) { // Left to right
            // Left to right: name with its style, then unit with its style.
            return TextUtil.buildStyledText(context, component.getName(), nameStyleId, component.getUnit(), suffixStyleId);
        } else {  // if RTL, we display title as: Unit Name (instead of Name Unit)
            // Both the parts and their styles are swapped together, so the unit keeps the
            // secondary style while shown first.
            return TextUtil.buildStyledText(context, component.getUnit(), suffixStyleId, component.getName(), nameStyleId);
        }
    }

    /***
     * Constructs a String suitable for use by accessibility purposes to describe the given test component's details
     * @return The constructed String
     */
    public static String buildComponentAccessibilityText(Context context, TestComponent component) {
        // Picks one of sixteen format strings from four yes/no tests: unit present, range present,
        // abnormal, comments present. Arguments always follow the order name, value, unit, range,
        // comments, leaving out the ones that are absent.
        boolean isAbnormal = component.isAbnormal();
        String range = component.getRangeLabel();
        String value = component.getValue();
        // A null or empty value is spoken as the same placeholder that buildValueSpan shows.
        if (TextUtil.isNullOrEmpty(value)) {
            value = context.getString(R.string.wp_testdetail_acc_component_value_null);
        }

        // Example: unit "mg/dL", no range, abnormal, no comments leads to the unit-abnormal string
        // filled with name, value and "mg/dL".
        if (!TextUtil.isNullOrEmpty(component.getUnit())) { // Unit field is present
            if (!TextUtil.isNullOrEmpty(range)) { // Range field is present
                if (isAbnormal) { // Abnormal result
                    if (!TextUtil.isNullOrEmpty(component.getComments())) { // Comments field is present
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_range_abnormal_comments,
                                component.getName(), value, component.getUnit(), range, component.getComments());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_range_abnormal,
                                component.getName(), value, component.getUnit(), range);
                    }
                } else { // Not an abnormal result
                    if (!TextUtil.isNullOrEmpty(component.getComments())) { // Comments field is present
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_range_comments,
                                component.getName(), value, component.getUnit(), range, component.getComments());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_range,
                                component.getName(), value, component.getUnit(), range);
                    }
                }
            } else { // Range field is not present
                // Without a range, the range argument is left out and each string has one fewer
                // placeholder.
                if (isAbnormal) { // Abnormal result
                    if (!TextUtil.isNullOrEmpty(component.getComments())) {
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_abnormal_comments,
                                component.getName(), value, component.getUnit(), component.getComments());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_abnormal,
                                component.getName(), value, component.getUnit());
                    }
                } else { // Not an abnormal result
                    if (!TextUtil.isNullOrEmpty(component.getComments())) {
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit_comments,
                                component.getName(), value, component.getUnit(), component.getComments());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_unit,
                                component.getName(), value, component.getUnit());
                    }
                }
            }
        } else { // Unit field is not present
            // Without a unit, the unit argument is left out of every string in this branch.
            if (!TextUtil.isNullOrEmpty(range)) { // Range field is present
                if (isAbnormal) { // Abnormal result
                    if (!TextUtil.isNullOrEmpty(component.getComments())) {
                        return context.getString(R.string.wp_testdetail_acc_component_value_range_abnormal_comments,
                                component.getName(), value, range, component.getComments());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_range_abnormal,
                                component.getName(), value, range);
                    }
                } else { // Not an abnormal result
                    if (!TextUtil.isNullOrEmpty(component.getComments())) {
                        return context.getString(R.string.wp_testdetail_acc_component_value_range_comments,
                                component.getName(), value, range, component.getComments());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_range,
                                component.getName(), value, range);
                    }
                }
            } else { // Range field is not present
                // Neither unit nor range: only name, value and, when present, comments are passed.
                if (isAbnormal) { // Abnormal result
                    if (!TextUtil.isNullOrEmpty(component.getComments())) {
                        return context.getString(R.string.wp_testdetail_acc_component_value_abnormal_comments,
                                component.getName(), value, component.getComments());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value_abnormal,
                                component.getName(), value);
                    }
                } else { // Not an abnormal result
                    if (!TextUtil.isNullOrEmpty(component.getComments())) {
                        return context.getString(R.string.wp_testdetail_acc_component_value_comments,
                                component.getName(), value, component.getComments());
                    } else {
                        return context.getString(R.string.wp_testdetail_acc_component_value,
                                component.getName(), value);
                    }
                }
            }
        }
    }
}
