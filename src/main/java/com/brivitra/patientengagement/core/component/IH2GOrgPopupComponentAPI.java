package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.DialogFragment;

import java.util.List;

/**
 * Creates the popup that lists the organizations a piece of data comes from.
 */
public interface IH2GOrgPopupComponentAPI extends IComponentAPI {

    DialogFragment createDataSourceFragment(List dataSources, String title);

    DialogFragment createDataSourceFragment(List dataSources, String title, boolean showCloseButton);
}
