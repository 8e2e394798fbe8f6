/*
 * Keeps the slots of one date together with a load status that starts as Unknown. resetSlots
 * replaces the slots and derives the status from the result. addSlot appends without changing the
 * status.
 */
package epic.mychart.android.library.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class SlotDate
    {
        private final ArrayList<Slot> slots;
        private Date date;
        private SlotStatus status;

        public SlotDate(Date date)
        {
            this.date = date;
            this.status = SlotStatus.Unknown;
            this.slots = new ArrayList<>();
        }

        public SlotStatus getStatus() {
            return status;
        }

        public void setStatus(SlotStatus status) {
            this.status = status;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public void addSlot(Slot slot)
        {
            this.slots.add(slot);
        }

        public ArrayList<Slot> getSlots()
        {
            return this.slots;
        }

        /**
         * Example: an empty collection clears the list and gives Unavailable; three slots give a
         * three-item list and Available.
         */
        public void resetSlots(Collection<Slot> slots)
        {
            // The final list is cleared in place, so a list already returned by getSlots sees the
            // new contents.
            this.slots.clear();
            this.slots.addAll(slots);
            if (this.slots.isEmpty())
                setStatus(SlotStatus.Unavailable);
            else
                setStatus(SlotStatus.Available);
        }

        public enum SlotStatus
        {
            Available,
            Unavailable,
            Loading,
            Unknown
        }
    }
