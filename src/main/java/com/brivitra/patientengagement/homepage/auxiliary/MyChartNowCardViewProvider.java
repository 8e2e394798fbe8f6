package com.brivitra.patientengagement.homepage.auxiliary;

import com.brivitra.patientengagement.core.ui.MyChartCardView;

/**
 * Interface used for getting the MyChartNowCardView.
 */
public interface MyChartNowCardViewProvider {
    /**
     * Gets the MyChartNowCardView.
     * @return MyChartCardView - the card view
     */
    MyChartCardView getMyChartNowCardView();
}
