/*
 * Holds the position, title, icon bitmap and SideMenu module type of one side-menu entry, stored
 * as given without checks.
 */
package tv.torsatec.rendezvous.models;

import android.graphics.Bitmap;

import tv.torsatec.rendezvous.views.SideMenu;

public class SideMenuItem {
	public int position;
	public String title;
	public Bitmap icon;
	public SideMenu.TypeModule type;
	
	public SideMenuItem(int pos, String title, Bitmap icon, SideMenu.TypeModule type){
		this.position = pos;
		this.title = title;
		this.icon = icon;
		this.type = type;
	}
}
