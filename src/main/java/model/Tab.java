package model;

/** A tab of the main screen's bottom bar: its position (0 radar state ... 3 false alarms) and title. */
public class Tab {
    public final int position;
    public final String title;

    public Tab(int position, String title) {
        this.position = position;
        this.title = title;
    }
}
