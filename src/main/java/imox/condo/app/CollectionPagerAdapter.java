/*
 * Pager adapter that reports a fixed 100 pages and returns no fragment for any of them.
 */
package imox.condo.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

class CollectionPagerAdapter extends FragmentStatePagerAdapter {
    public CollectionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        return null;
    }

    @Override
    public int getCount() {
        return 100;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles count from 1, so position 0 gives "OBJECT 1".
        return "OBJECT " + (position + 1);
    }
}
