/*
 * Holds the app's custom permission name as a string constant.
 */
package epic.mychart.android;

public final class Manifest {
    public static final class permission {
        public static final String MyChart="epic.mychart.MyChart";
    }

}
