package listener;

import java.util.Date;

/** A picked date and time, with its "yyyy-MM-dd HH:mm:ss" text. */
public interface DateSelectListener {
    void onDateSelected(Date date, String text);
}
