package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An interface defining how the details that should be displayed with future appointments can be bound to data.
 */
public interface FutureDetailBindable
{
    /**
     * Implementations shown here clear or hide their content when the appointment does not
     * qualify.
     */
    void bind(@NonNull AppointmentHolder apptWrapper);
    /**
     * Implementations shown here ignore listeners of types they do not handle.
     */
    void setListener(@Nullable Object listener);
}
