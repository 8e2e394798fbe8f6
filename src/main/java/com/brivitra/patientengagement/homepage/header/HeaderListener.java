package com.brivitra.patientengagement.homepage.header;

/**
 * The page hosting a HeaderView: what the header asks of it (through HeaderView2) plus the colour
 * of the overlay the header shows and news that its labels changed size.
 */
public interface HeaderListener extends HeaderView2 {

    /**
     * @return the colour of the overlay shown behind the person switcher
     */
    int getOverlayColor();

    /**
     * The header's welcome labels changed size, so content placed below them moves.
     */
    void onHeaderLabelsChanged();
}
