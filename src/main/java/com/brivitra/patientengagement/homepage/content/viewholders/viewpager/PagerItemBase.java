package com.brivitra.patientengagement.homepage.content.viewholders.viewpager;

/**
 * Base Pages for an Item.
 */
public abstract class PagerItemBase {
}
