package epic.mychart.android.library.common.interfaces;

/**
 * An activity that hosts its content in a ViewPager, one page per item.
 */
public interface PagerHost {
}
