/*
 * Backs a list in which each Item brings its own view, inflated on first use and kept on the item
 * afterwards. getView reuses or inflates the row layout, finds the container by id and empties it,
 * detaches the item's cached view from any earlier parent, lets the item's ValueConverter fill it,
 * and then adds it. The detach step is needed because a View can belong to only one parent at a
 * time.
 */
package com.miletec.monstergauge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.miletec.cruzplus.utils.PropSet;

import java.util.List;

public class FreeFormListAdapter extends ArrayAdapter<FreeFormListAdapter.Item> {

	private int _resource;
	private List<Item> _list;
	private int _viewConatinerLayoutID;
	
	private Html.ImageGetter _imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable d = null;
			
			source = source.replaceAll("@drawable/", "");

			Context c = getContext();
			Resources res = c.getResources();
			String packageName = c.getPackageName();
			int id = res.getIdentifier(source, "drawable", packageName);
			d = c.getResources().getDrawable(id);
			d.setBounds(0, 0, d.getIntrinsicWidth() * 20 / d.getIntrinsicHeight(), 20);
			return d;
		}
	};
	
	public FreeFormListAdapter(Context context, int resource, int viewConatinerLayoutID, List<Item> list) {
		super(context, resource, list);
		
		this._resource = resource;
		this._viewConatinerLayoutID = viewConatinerLayoutID;
		this._list = list;		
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

		View view = convertView;
		LinearLayout layout;
		
		Item item = _list.get(position);
		
		if (view == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(_resource, parent, false);
		}

		// The row layout must contain a LinearLayout with this id.
		layout = view.findViewById(_viewConatinerLayoutID);
		
		// 기존 View remove....
		layout.removeAllViewsInLayout();
		
		if(item._view == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated once per item and then cached, so later calls reuse the same view and
			// whatever state the converter left on it.
			item._view = vi.inflate(item._inflateViewID, null, false);
		} else {

			// Parent 에 붙어 있는 View 끈어냄
			LinearLayout parentLayout = (LinearLayout)item._view.getParent();
			
			if( parentLayout != null) {
				parentLayout.removeAllViewsInLayout();
			}
		}
		
		// Runs each time the row is shown, so the bound values are refreshed even when the cached
		// view is reused.
		if( item._valueConverter != null ) item._valueConverter.convert(item._view, item._viewPropSet,  position);
		layout.addView(item._view);
		
		return view;
	}
	
	/**
	 * One row: the layout to inflate, an optional subject, the property set passed to the
	 * converter, and the cached view.
	 */
	public static class Item {
		protected PropSet _viewPropSet;
		protected String _subject;
		protected View _view;
		protected int _inflateViewID;
		protected ValueConverter _valueConverter;
		
		public Item(int inflateViewID) {
			this(inflateViewID, null, null, null);
		}

		/**
		 * @param inflateViewID
		 * @param subject
		 * @param viewPropSet
		 * @param valueConverter
		 */
		public Item(int inflateViewID, String subject, PropSet viewPropSet, ValueConverter valueConverter) {
			this._subject = subject;
			this._inflateViewID = inflateViewID;

			this._viewPropSet = viewPropSet;
			this._valueConverter = valueConverter;
			this._view = null;
		}
		
		public PropSet getPropSet() {
			return this._viewPropSet;
		}
		
		public String getSubject() {
			return this._subject;
		}
	}
	
	
	/**
	 * Fills an item's view from its PropSet; it gets the row position too.
	 */
	interface ValueConverter {
		void convert(View layout, PropSet viewPropSet, int position);
	}

}
