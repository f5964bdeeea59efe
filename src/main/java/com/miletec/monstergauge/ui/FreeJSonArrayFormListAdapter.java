/*
 * Drives a ListView whose rows can each hold a different layout. Every Item names its own layout
 * id, carries a string property and a ValueConverter that fills the view. getView inflates the
 * shared row shell from _resource or reuses one, releases and removes whatever it held, then takes
 * the item's cached view or inflates it once. It then runs convert, puts the view into the
 * container and tags the row with the item. Each item keeps a single view for its lifetime, and
 * that view is moved between recycled rows.
 */
package com.miletec.monstergauge.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

public class FreeJSonArrayFormListAdapter extends ArrayAdapter<FreeJSonArrayFormListAdapter.Item>{
	/**
	 * convert fills the item view from the string property. release is a no-op by default and runs
	 * before an item's view is detached for reuse.
	 */
	public abstract static class ValueConverter{
		public abstract void convert(View parentContainer, View viewItem, String prop, int position);
		public void release(View parentContainer, View viewItem, String prop){};
	};
	//Items
	public static class Item{
		protected int _inflateViewID;
		protected String _viewProps;
		protected ValueConverter _valueConverter;
		protected String _subject;
		/**
		 * Null until the item's first getView. Kept afterwards so the same view, with its state,
		 * is reused instead of being inflated again.
		 */
		protected View _view;
		
		//Main constructor 
		public Item(int inflateViewID, String subject, String prop, ValueConverter vc){
			_subject = subject;
			_inflateViewID = inflateViewID;
			_viewProps = prop;
			_valueConverter =vc;
			_view = null;
		}

		/**
		 * Leaves subject, property and converter null.
		 */
		public Item(int inflateViewID)
		{
			this(inflateViewID, null, null, null);
		}
		public int getInflatedViewID(){
			return _inflateViewID;
		}
		
		public String getProp(){
			return _viewProps;
		}
		public void setProp( String prop){
			 _viewProps = prop;
		}

		public String getSubject(){
			return _subject;
		}
	}
	
	//text html setting
	private Html.ImageGetter _imageGetter = new Html.ImageGetter() {
	    @Override
	    public Drawable getDrawable(String source) {
	    	String drawableName = source.replaceAll("@drawable/", "");
	        Context c = getContext();
	        int id= c.getResources().getIdentifier(drawableName, "drawable", c.getPackageName());
	        Drawable d = c.getResources().getDrawable(id);
	        // Scales the image to 20 pixels high and keeps its aspect ratio. For example, 40x10
	        // intrinsic gives a width of 40*20/10 = 80, with integer division.
	        d.setBounds(0, 0, d.getIntrinsicWidth() * 20 / d.getIntrinsicHeight(), 20);
	        return d;
	    }
	};

	
	//Member field
	private int _resource;
	private int _viewConatinerLayoutID;
	private List<Item> _list;
	
	public FreeJSonArrayFormListAdapter(Context context, int resource, int viewConatinerLayoutID, List<Item> objects) {
		super(context, resource, objects);
		_resource = resource;
		_viewConatinerLayoutID = viewConatinerLayoutID;
		// The caller's list is held by reference, so getCount and getItem always read its current
		// contents.
		_list = objects;
	}


	@Override
	public int getCount() {
		return _list.size();
	}
	
	@Override
	public Item getItem(int position) {
		return _list.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Item inflatedItem = _list.get(position);

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(_resource, parent,
					false);
		} else {
			// container overlap for solve view overrapping
			// problem
			
			Item item = (Item)convertView.getTag();
			// The row's previous occupant, found through the tag set below, gets release before
			// its view is removed.
			if(item != null){
				try{
					item._valueConverter.release( convertView, item._view, item._viewProps);
				}catch(Throwable t)
				{
					Log.e(FreeJSonArrayFormListAdapter.class.getName(),"fail to release free jsonform list item",t);
				}
			}
			
			LinearLayout containerView = convertView
					.findViewById(_viewConatinerLayoutID);
			// Empties the container without requesting a new layout pass, since a new child is
			// added right after.
			containerView.removeAllViewsInLayout();
		}

		// Add children
		View itemView = inflatedItem._view;
		if (itemView == null) {
			// Inflate your custom layout for each row
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(inflatedItem._inflateViewID, null,
					false);
			inflatedItem._view = itemView;
		} else {
			try{
				// The cached view may still sit in another row's container, so its converter is
				// told to release first.
				inflatedItem._valueConverter.release( convertView, itemView, inflatedItem._viewProps);
			}catch(Throwable t)
			{
				Log.e(FreeJSonArrayFormListAdapter.class.getName(),"fail to release free jsonform list item",t);
			}
			
			// A view can have only one parent, and addView fails if the child is still attached.
			// Clearing the old container detaches it.
			LinearLayout ly = (LinearLayout) itemView.getParent();
			if (ly != null)
				ly.removeAllViewsInLayout();
		}

		if (inflatedItem._valueConverter != null) {
			try {
				inflatedItem._valueConverter.convert(convertView, itemView,
						inflatedItem._viewProps, position);
			} catch (Throwable t) {
				Log.e(FreeJSonArrayFormListAdapter.class.getName(),
						"fail to converting", t);
			}
		}

		LinearLayout contentsView = convertView
				.findViewById(_viewConatinerLayoutID);
		contentsView.addView(itemView);
		// The tag tells the next reuse of this row which item to release.
		convertView.setTag(inflatedItem);
		
		return convertView;
	}
}
