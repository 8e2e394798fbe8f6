package epic.mychart.customactivities;

/**
 * An interface for classes that should only be used for a single operation (such as login).
 * Implement the markAsDone() method to assign what will be done when the activity finishes.
 * Leave the method broad to assign whatever type of flag is best.
 */

public interface OneTimeMyChartActivity {
    /**
     * Flags the single operation as done. Implementers decide what follows.
     */
    void markAsDone();
}
