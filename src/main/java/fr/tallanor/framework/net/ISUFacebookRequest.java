/*
 * Runs one request through the given Facebook client off the UI thread and hands the response text
 * or the error message to an ISUFacebookListener on the UI thread. Path, arguments, method and
 * listener come from a constructor or from setters, and must be set before execute. doInBackground
 * records the outcome in success, which onPostExecute reads to pick the callback.
 */
package fr.tallanor.framework.net;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.net.MalformedURLException;

public class ISUFacebookRequest extends AsyncTask<Void, Void, String>
{
	public interface ISUFacebookListener
	{
		public void onRequestCompleted(String jsonString);

		public void onRequestFailed(String error);
	}

	/**
	 * AsyncTask runs onPostExecute after doInBackground returns, so the value written there is
	 * seen.
	 */
	boolean success;

	Facebook facebook;
	String path;
	Bundle arguments;
	String method;

	public static final String METHOD_POST = "POST";
	public static final String METHOD_GET = "GET";

	ISUFacebookListener listener;

	public ISUFacebookRequest(Facebook facebook, String path, Bundle arguments,
			ISUFacebookListener listener)
	{
		this.facebook = facebook;
		this.path = path;
		this.arguments = arguments;
		this.method = METHOD_GET;
		this.listener = listener;
	}

	public ISUFacebookRequest(Facebook facebook, String path, Bundle arguments, String method,
			ISUFacebookListener listener)
	{
		this.facebook = facebook;
		this.path = path;
		this.arguments = arguments;
		this.method = method;
		this.listener = listener;
	}

	/**
	 * Leaves path, arguments and listener null; setGraphRequest and setFacebookListener must fill
	 * them before execute.
	 */
	public ISUFacebookRequest(Facebook facebook)
	{
		this.facebook = facebook;
		this.method = METHOD_GET;
	}

	public void setGraphRequest(String path, Bundle arguments)
	{
		this.path = path;
		this.arguments = arguments;
	}

	public void setFacebookListener(ISUFacebookListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The match is exact and case-sensitive, so "post" or any other value gives GET.
	 */
	public void setMethod(String methodType)
	{
		if (methodType.compareTo(METHOD_POST) == 0)
		{
			this.method = METHOD_POST;
		} else
		{
			this.method = METHOD_GET;
		}
	}

	@Override
	protected String doInBackground(Void... params)
	{
		String result = null;
		try
		{
			// A null Bundle is replaced by an empty one so the request always receives arguments.
			if (arguments == null)
			{
				arguments = new Bundle();
			}

			Log.d("ISUFacebookRequest",
					"path:" + path + ", method:" + method + ", arguments:" + arguments);
			result = facebook.request(path, arguments, method);
			this.success = true;
		} catch (MalformedURLException e)
		{
			// The exception message becomes the error text passed to onRequestFailed, and it may
			// be null.
			result = e.getMessage();
			this.success = false;
		} catch (IOException e)
		{
			result = e.getMessage();
			this.success = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (this.success)
		{
			listener.onRequestCompleted(result);
		} else
		{
			listener.onRequestFailed(result);
		}
	}

}
