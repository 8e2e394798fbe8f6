/*
 * Holds a section header's title in an observable, so views that watch it are told when the title
 * changes.
 */
package epic.mychart.android.library.shared.ViewModels;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.customobjects.CustomText;

/**
 * The title of a section header.
 */
public class SectionHeaderViewModel {
    private final PEChangeObservable<CustomText> titleObservable;

    public SectionHeaderViewModel(@Nullable CustomText title) {
        // A null title is allowed, and the observable starts out holding it.
        this.titleObservable = new PEChangeObservable<>(title);
    }

    public PEChangeObservable<CustomText> getTitleObservable() {
        return titleObservable;
    }
}
