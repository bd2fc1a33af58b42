/*
 * Shows a list of products, each row with a title, a description and a picture loaded
 * asynchronously. Each row is built once per position and kept in views, so convertView is never
 * used. As a result, a picture load starts only the first time its position is shown. views is
 * indexed by position and grows with nulls as needed.
 */
package tv.torsatec.rendezvous.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.tallanor.framework.net.ISUAsyncImage;

import java.util.ArrayList;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.models.Product;

public class GoodiesAdapter extends BaseAdapter{
	LayoutInflater mInflater;
	Context context;
	ArrayList<Product> products;
	/**
	 * Holds every row built so far for the adapter's lifetime; a null entry means that position
	 * has not been shown yet.
	 */
	ArrayList<View> views;
	
	public GoodiesAdapter(Context context, ArrayList<Product> products) {
		this.context = context;		
		this.products = products;
		mInflater = LayoutInflater.from(context);
		views = new ArrayList<View>(products.size());
	}
	
	@Override
	public int getCount() {
		return products.size();
	}
	
	@Override
	public Product getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class ViewHolder{
		ImageView picture;
        TextView name;
        TextView description;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Grows up to the requested position, which may skip ahead.
		while(position >= views.size())
    		views.add(null);
		// For example, a first call for position 3 on an empty list adds four nulls, for slots 0
		// to 3.
		View layout = views.get(position);
		if(layout == null){
			ViewHolder holder;
			layout = (RelativeLayout) mInflater.inflate(R.layout.goodie_item, null);
	        holder = new ViewHolder();
	        holder.picture = (ImageView) layout.findViewById(R.id.itemPicture);
	        holder.name = (TextView) layout.findViewById(R.id.itemName);
	        holder.description = (TextView) layout.findViewById(R.id.itemDescription);
	        
	        // Text is set only when the row is first built, so a product changed later keeps its
	        // old text in the cached row.
	        holder.name.setText(products.get(position).title);
	        holder.description.setText(products.get(position).description);
            
	        ISUAsyncImage asyncPicture = new ISUAsyncImage(context, holder.picture, products.get(position).imageUrl);
	        asyncPicture.preferCache(true);
	        asyncPicture.setAutomaticDividePixelCount(true);
	        asyncPicture.execute();
	        
	        
            layout.setTag(holder);
            
            views.set(position, layout);
		}

        return layout;
    }
}
