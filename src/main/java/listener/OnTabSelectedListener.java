package listener;

import model.Tab;

/** Told when the user switches to another tab of a {@code com.fe.library.TabContainerView}. */
public interface OnTabSelectedListener {
    void onTabSelected(Tab tab);
}
