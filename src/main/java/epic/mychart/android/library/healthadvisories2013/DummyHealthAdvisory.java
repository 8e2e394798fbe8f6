package epic.mychart.android.library.healthadvisories2013;

/**
 * A health advisory with no info.  It is to be used as a header item in the list.
 */
public class DummyHealthAdvisory extends HealthAdvisory {
    /**
     * Each shared instance has exactly one flag set. The list puts these shared instances in front
     * of each group that has items, so their flags mark the section headers.
     */
    private static final DummyHealthAdvisory overdueDummy = new DummyHealthAdvisory(true, false, false);
    private static final DummyHealthAdvisory dueDummy = new DummyHealthAdvisory(false, true, false);
    private static final DummyHealthAdvisory otherDummy = new DummyHealthAdvisory(false, false, true);

    /**
     * Returns a singleton DummyHealthAdvisory used to indicate the beginning of "overdue" items.
     * @return A health advisory to display as the "overdue" topic
     */
    public static DummyHealthAdvisory getOverdueDummy(){
        return overdueDummy;
    }

    public static DummyHealthAdvisory getDueDummy(){
        return dueDummy;
    }
    public static DummyHealthAdvisory getOtherDummy(){
        return otherDummy;
    }

    private boolean overdue;
    private boolean due;
    private boolean other;
    /**
     * Private, so only the three shared header instances ever exist.
     */
    private DummyHealthAdvisory(boolean overdue, boolean due, boolean other){
        this.overdue = overdue;
        this.due = due;
        this.other = other;
    }

    public boolean isOverdue() {
        return this.overdue;
    }

    public boolean isDue(){
        return this.due;
    }

    public boolean isOther(){
        return this.other;
    }

}
