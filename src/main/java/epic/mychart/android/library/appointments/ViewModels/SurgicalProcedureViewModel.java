/*
 * Turns one SurgicalProcedure into the texts and image a procedure row shows. The procedure name
 * is always set. When the primary surgeon has a non-empty name, the model also gets a
 * primary-surgeon line, the surgeon's name, and, if ProviderImageView.hasImage allows, the surgeon
 * as the image source. Everything is fixed in the constructor, and the getters resolve the
 * DisplayText values against a Context, returning null for anything left unset.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.SurgicalProcedure;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.sharedmodel.WPProvider;

public class SurgicalProcedureViewModel {
    private DisplayText procedureName;
    private DisplayText primarySurgeonText;
    private DisplayText providerName;
    private IProviderImageDataSource providerImageSource;

    public SurgicalProcedureViewModel(SurgicalProcedure procedure) {
        setProcedureName(new DisplayText.PlainText(procedure.getName()));

        WPProvider provider = procedure.getPrimarySurgeon();
        // A missing surgeon, or one with a null or empty name, leaves the surgeon line, the name
        // and the image source null.
        String providerNameValue = provider == null ? null : provider.getName();
        if (!StringUtils.isNullOrEmpty(providerNameValue)) {
            setPrimarySurgeonText(new DisplayText.ResourceText(R.string.wp_appointment_primary_surgeon_for_procedure, providerNameValue));
            setProviderName(new DisplayText.PlainText(providerNameValue));

            if (ProviderImageView.hasImage(provider)) {
                // The provider itself is stored as the image data source, which compiles only
                // because WPProvider is an IProviderImageDataSource.
                setProviderImageDataSource(provider);
            }
        }
    }

    public String getProcedureName(Context context) {
        return procedureName == null ? null : procedureName.getText(context);
    }

    public String getProviderName(Context context) {
        return providerName == null ? null : providerName.getText(context);
    }

    public String getPrimarySurgeonText(Context context) {
        return primarySurgeonText == null ? null : primarySurgeonText.getText(context);
    }

    public IProviderImageDataSource getProviderImageDataSource() {
        return providerImageSource;
    }

    public void setProcedureName(DisplayText procedureName) {
        this.procedureName = procedureName;
    }

    public void setProviderName(DisplayText providerName) {
        this.providerName = providerName;
    }

    public void setPrimarySurgeonText(DisplayText primarySurgeonText) {
        this.primarySurgeonText = primarySurgeonText;
    }

    public void setProviderImageDataSource(IProviderImageDataSource providerImageDataSource) {
        this.providerImageSource = providerImageDataSource;
    }
}
