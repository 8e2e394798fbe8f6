package com.brivitra.patientengagement.core.component

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * The component API for the Infection Control (COVID status) component.
 */
interface IInfectionControlComponentAPI : IComponentAPI {
    /**
     * Gets the COVID status widget shown on an organization's login card.
     *
     * @param viewModelStoreOwner Owner of the widget's view models, if any.
     * @param lifecycleOwner Lifecycle the widget observes its data in.
     * @param phonebookEntry The organization whose login card shows the widget.
     * @param theme The theme to draw the widget with.
     * @param model Live model passed to the widget, if any.
     * @return The widget, or null when there is nothing to show.
     */
    fun preloginCovidStatusWidget(
        context: Context,
        viewModelStoreOwner: ViewModelStoreOwner?,
        lifecycleOwner: LifecycleOwner,
        phonebookEntry: IPEPhonebookEntry,
        theme: IPETheme,
        model: LiveModel?
    ): View?
}
