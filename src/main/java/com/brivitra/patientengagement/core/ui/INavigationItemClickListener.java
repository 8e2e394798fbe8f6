package com.brivitra.patientengagement.core.ui;

/**
 * Told which item of a {@link BottomNavigationView} was chosen.
 */
public interface INavigationItemClickListener {
    void onItemSelected(int id);
}
