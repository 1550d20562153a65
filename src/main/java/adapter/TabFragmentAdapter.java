package adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fe.library.adapter.TabViewPagerAdapter;

/**
 * The pages of a {@code com.fe.library.TabContainerView} and what its bottom bar shows for each:
 * title, icon when not selected and when selected, and the colour of the selected title.
 */
public class TabFragmentAdapter extends TabViewPagerAdapter {
    public final Context context;
    public final String[] titles;
    public final int selectedColor;
    public final int[] unselectedIcons;
    public final int[] selectedIcons;

    public TabFragmentAdapter(Context context, Fragment[] fragments, FragmentManager fm, String[] titles,
                              int selectedColor, int[] unselectedIcons, int[] selectedIcons) {
        super(fm, fragments);
        this.context = context;
        this.titles = titles;
        this.selectedColor = selectedColor;
        this.unselectedIcons = unselectedIcons;
        this.selectedIcons = selectedIcons;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
