package tv.torsatec.rendezvous.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.models.SideMenuItem;
import tv.torsatec.rendezvous.views.SideMenu;

/**
 * Rows of the side menu, icon and title of each item, in the order of the given list: SideMenu
 * reads its own list by row position when an item is clicked.
 */
public class DashboardAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	ArrayList<SideMenuItem> items;
	SideMenu.TypeModule currentMod;

	public DashboardAdapter(Context context, ArrayList<SideMenuItem> items, SideMenu.TypeModule currentMod) {
		this.items = items;
		this.currentMod = currentMod;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public SideMenuItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, because SideMenu looks items up in its own list by position.
		return position;
	}

	private class ViewHolder {
		ImageView icon;
		TextView title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// With a null parent, the layout parameters on the row's root element are not applied.
			convertView = mInflater.inflate(R.layout.dashboard_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.itemIcon);
			holder.title = (TextView) convertView.findViewById(R.id.itemTitle);
			convertView.setTag(holder);
		} else {
			// A recycled row keeps its holder in its tag, which avoids a findViewById on each
			// bind.
			holder = (ViewHolder) convertView.getTag();
		}
		SideMenuItem item = items.get(position);
		// SideMenu already decoded the "_selected" icon for the current module; the row of that
		// module is also marked selected.
		holder.icon.setImageBitmap(item.icon);
		holder.title.setText(item.title);
		// This is set on every bind, since a recycled row may still carry another item's selected
		// state.
		convertView.setSelected(item.type == currentMod);
		return convertView;
	}
}
