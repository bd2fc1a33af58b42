// Stand-in for mapviewcluster (com.weakwire.mapviewcluster): a MapView that clusters nothing.
package com.weakwire.mapviewcluster;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

public class CMapView extends MapView {

	public CMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
