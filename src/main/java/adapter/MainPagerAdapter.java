/*
 * Supplies a ViewPager2 with two pages, each a MyProjectsFragment built from a different integer
 * argument; FragmentStateAdapter sizes the pager from getItemCount and calls createFragment for
 * each position it needs.
 */
package adapter;

import app.gallery.MyProjectsFragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class MainPagerAdapter extends FragmentStateAdapter {

    public MainPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public int getItemCount() {
        return 2; // Return the total number of tabs
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {


        // Position 0 passes 87 and position 1 passes 86; any other position throws, so a change to
        // getItemCount needs a matching case here.
        switch (position) {
            case 0:
                return MyProjectsFragment.newInstance(87);
            case 1:
                return MyProjectsFragment.newInstance(86);
            default:
                throw new IllegalStateException("Unknown position while creating the ViewPager Fragment");
        }
    }
}
