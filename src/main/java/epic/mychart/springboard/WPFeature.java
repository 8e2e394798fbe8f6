package epic.mychart.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * Base for springboard items. Title and badge count can change after construction. The extras
 * Bundle reference is fixed, but its contents are not.
 */
public abstract class WPFeature
{
  private final boolean canTriggerBadgeUpdate;
  private int badgeNum;
  private String title;
  private final Bundle extras;
    
  /**
   * @param title
   * @param canTriggerBadgeUpdate
   * @param badgeNum
   */
  public WPFeature(String title, boolean canTriggerBadgeUpdate, int badgeNum, Bundle extras)
  {
    this.title = title;
    this.canTriggerBadgeUpdate = canTriggerBadgeUpdate;
    this.badgeNum = badgeNum;
    this.extras = extras;
  }

  /**
   * @return the canTriggerBadgeUpdate
   */
  public boolean getCanTriggerBadgeUpdate()
  {
    // This value is fixed at construction. WPCustomFeature always passes false.
    return canTriggerBadgeUpdate;
  }

  /**
   * @return the extras
   */
  public Bundle getExtras()
  {
    return extras;
  }
  
  /**
   * @param badgeNum the badgeNum to set
   */
  public void setBadgeNum(int badgeNum)
  {
    this.badgeNum = badgeNum;
  }  

  /**
   * @return The number to be displayed on the button
   */
  public int getBadgeNum()
  {
    return badgeNum;
  }

  /**
   * @return the title
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * @param title the title to set
   */
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  /**  
   * @return The icon of this feature
   */
  public abstract Drawable getIcon(Context context);
  
  /**
   * @return The intent to begin and launch this feature
   */
  public abstract Intent getIntent(Context context);  
}
