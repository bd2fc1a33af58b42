/*
 * Wraps the Android LocationManager in one process-wide object that picks a provider, keeps the
 * latest fix and passes changes on to registered LocationFactoryListener objects. getInstance
 * returns null until createInstance has built the object. The constructor checks
 * ACCESS_FINE_LOCATION once, and startLocationTracking requests updates only if that check passed.
 * System updates arrive at onLocationChanged, which stores and forwards a fix only when it moved
 * far enough, and enabling or disabling GPS re-runs the provider choice.
 */
package fr.tallanor.framework.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class LocationFactory implements LocationListener
{
	/**
	 * Set only by createInstance; each call replaces the held object with a new one.
	 */
	static LocationFactory instance;
	
	Context context;
	LocationManager locationManager;
	/**
	 * Seeded from the provider's last known location when tracking starts, then replaced in
	 * onLocationChanged.
	 */
	Location currentLocation;
	
	/**
	 * Read only when updates start or restart, so it must be set before startLocationTracking to
	 * take effect.
	 */
	boolean networkOnly;
	
	/**
	 * The constructor overwrites both defaults; the distance is also the filter threshold in
	 * onLocationChanged.
	 */
	int minDistanceBetweenUpdates = 100; // in meters
	int minTimeBetweenUpdates = 5000; // in ms
	
	ArrayList<LocationFactoryListener> listeners;
	
	/**
	 * Taken once in the constructor, so a permission granted later is not seen by this object.
	 */
	int permissionGranted;

	public static LocationFactory getInstance()
	{
		if(instance == null)
		{
			return null;
		}
		else
		{
			return instance;
		}
	}
	
	public static void createInstance(Context context, int minTimeBetweenUpdates, int minDistanceBetweenUpdates)
	{
		instance = new LocationFactory(context, minTimeBetweenUpdates, minDistanceBetweenUpdates);
	}
	
	private LocationFactory(Context context, int minTimeBetweenUpdates, int minDistanceBetweenUpdates)
	{
		this.context = context;
		this.minTimeBetweenUpdates = minTimeBetweenUpdates;
		this.minDistanceBetweenUpdates = minDistanceBetweenUpdates;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		listeners = new ArrayList<LocationFactoryListener>();
		
		permissionGranted = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
		if(permissionGranted != PackageManager.PERMISSION_GRANTED)
		{
			Log.w("LocationFactory", "Warning! ACCESS_FINE_LOCATION not granted, check manifest file! LocationFactory can't start location tracking.");
		}
	}
	
	public void startLocationTracking()
	{
		if(permissionGranted == PackageManager.PERMISSION_GRANTED)
		{
			Log.d("LocationFactory","Permission granted, starting location updates");
			startGPSUpdates();
		}
		else
		{
			Log.d("LocationFactory","Permission not granted, can't start updating");
		}
	}
	
	public void stopLocationTracking()
	{
		// Unregisters this object from every provider it was requested on.
		locationManager.removeUpdates(this);
	}
	
	private void startGPSUpdates()
	{
		// Uses GPS when it is enabled and networkOnly is false, otherwise the network provider if
		// enabled; with neither, no request is made and currentLocation keeps its value.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !networkOnly)
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeBetweenUpdates, minDistanceBetweenUpdates, this);
			// getLastKnownLocation may return null, and then no listener is called below.
			currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		else
		{
			if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeBetweenUpdates, minDistanceBetweenUpdates, this);
				currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}
		
		// Listeners get the cached fix at once instead of waiting for the first update.
		if(currentLocation != null)
		{
			fireLocationFactoryListener(currentLocation);
		}
	}

	public boolean isNetworkOnly()
	{
		return networkOnly;
	}

	public void setNetworkOnly(boolean networkOnly)
	{
		this.networkOnly = networkOnly;
	}

	public Location getCurrentLocation()
	{
		return currentLocation;
	}

	public LocationManager getLocationManager()
	{
		return locationManager;
	}
	
	public void addLocationFactoryListener(LocationFactoryListener listener)
	{
		if(!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}
	
	public void removeLocationFactoryListener(LocationFactoryListener listener)
	{
		if(listeners.contains(listener))
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * addLocationFactoryListener accepts one null entry, which would fail the calls in
	 * fireLocationFactoryListener. Indices are collected first, and removing from the end keeps
	 * the rest valid: with nulls at 1 and 3, dropping 3 first leaves 1 in place.
	 */
	private void cleanNullListeners()
	{
		ArrayList<Integer> removeArray = new ArrayList<Integer>();
		int i;
		for(i=0;i<listeners.size();i++)
		{
			if(listeners.get(i) == null)
			{
				removeArray.add(i);
			}
		}
		
		// remove from the last index so earlier indices stay valid
		for(i=removeArray.size()-1;i>=0;i--)
		{
			listeners.remove((int) removeArray.get(i));
		}
	}
	
	private void fireLocationFactoryListener(Location newLocation)
	{
		cleanNullListeners();
		
		for(int i=0;i<listeners.size();i++)
		{
			listeners.get(i).onLocationChanged(newLocation);
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Compares with the last accepted fix: with a threshold of 100 m, a fix 80 m away is
		// dropped and one 120 m away replaces it.
		if(currentLocation == null || location.distanceTo(currentLocation) > minDistanceBetweenUpdates)
		{
			currentLocation = location;
			fireLocationFactoryListener(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		// Stopping then starting re-runs provider selection; for example, turning GPS off moves
		// tracking to the network provider.
		if(LocationManager.GPS_PROVIDER.equals(provider))
		{
			stopLocationTracking();
			startGPSUpdates();
		}
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		if(LocationManager.GPS_PROVIDER.equals(provider))
		{
			stopLocationTracking();
			startGPSUpdates();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		
	}
	
	public interface LocationFactoryListener
	{
		public void onLocationChanged(Location newLocation);
	}

}
