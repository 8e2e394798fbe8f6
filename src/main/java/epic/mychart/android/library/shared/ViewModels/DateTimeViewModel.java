package epic.mychart.android.library.shared.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.TimeZone;

/**
 * A date and time together with the time zone it is shown in.
 */
public class DateTimeViewModel {
    @NonNull
    private final Date date;
    @Nullable
    private final TimeZone timeZone;

    public DateTimeViewModel(@NonNull Date date, @Nullable TimeZone timeZone) {
        this.date = date;
        this.timeZone = timeZone;
    }

    @NonNull
    public Date getDate() {
        return date;
    }

    @Nullable
    public TimeZone getTimeZone() {
        return timeZone;
    }
}
