/*
 * Displays one drawable resource, whose id must be supplied in the fragment arguments under
 * "imageid" before onCreate runs.
 */
package com.miletec.monstergauge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class ScrFragBrowseAruondImage extends Fragment {
	
	/*===================================================================*\
	|* Variable Declare
	\*===================================================================*/
	int _imageID;
	ImageView _imageView;
	
	/*===================================================================*\
	|* Creation and Destroy Methods.
	\*===================================================================*/ 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here; a missing key yields 0 from Bundle.getInt.
		_imageID = getArguments().getInt("imageid");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragscr_image, container, false);
		_imageView = view.findViewById(R.id.image);
		_imageView.setImageResource(_imageID);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Resource 0 clears the drawable from the ImageView before its reference is dropped.
		_imageView.setImageResource(0);
		_imageView=null;
		super.onDestroyView();
	}

}
