/*
 * Shows six swipeable pages in a ViewPager. Each page is an image fragment that receives a
 * drawable id and its page index as arguments. Position 5 takes the default case and the last
 * drawable. Each fragment the adapter creates is stored in _tabFragment by its position.
 */
package com.miletec.monstergauge;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ScrBrowseAroundActivity extends FragmentActivity {

    /**
     * Sets both the adapter's page count and the length of _tabFragment, so every position the
     * pager asks for has a slot in the array.
     */
    int PAGE_COUNT = 6;
    
    private Fragment[] _tabFragment = new Fragment[PAGE_COUNT];
	
	ViewPager _pager;
	
	public ScrBrowseAroundActivity() {

	}
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_browsearound);

        _pager = findViewById(R.id.pager);

        _pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }

            @Override
            public Fragment getItem(int position) {
            	// FragmentPagerAdapter calls this only when it has no fragment for the position
            	// yet, so the array holds the latest instance created for each page.
            	Fragment fragment;
	            Bundle bundle = new Bundle();
	            
	            switch(position) {
	            case 0:
	            	fragment = new ScrFragBrowseAruondImage();
	            	bundle.putInt("imageid", R.drawable.sample1);
	            	break;
	            case 1:
	            	fragment = new ScrFragBrowseAruondImage();
	            	bundle.putInt("imageid", R.drawable.sample2);
	            	break;
	            case 2:
	            	fragment = new ScrFragBrowseAruondImage();
	            	bundle.putInt("imageid", R.drawable.sample3);
	            	break;
	            case 3:
	            	fragment = new ScrFragBrowseAruondImage();
	            	bundle.putInt("imageid", R.drawable.sample4);
	            	break;
	            case 4:
	            	fragment = new ScrFragBrowseAruondImage();
	            	bundle.putInt("imageid", R.drawable.sample5);
	            	break;
	            default:
	            	fragment = new ScrFragBrowseAruondImage();
	            	bundle.putInt("imageid", R.drawable.sample6);
	            	break;
	            }
            	
            	bundle.putInt("page_idx", position);
            	fragment.setArguments(bundle);
            	
            	_tabFragment[position] = fragment;
            	return fragment;
            }
        });
        
        _pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
			}
		});
    }
    
    @Override
    public void onDestroy() {
    	// The pager reference is cleared before super.onDestroy, so the activity no longer holds
    	// the view.
    	_pager.destroyDrawingCache();
    	_pager = null;
    	super.onDestroy();
    }

    public void popupStartDialog() {
    	
    }
}
