/*
 * Stand-in for the ad service's AdRequest (com.google.android.gms.ads), written for this project:
 * a request that carries nothing, since no ad is ever fetched.
 */
package com.google.android.gms.ads;

public class AdRequest
{
	private AdRequest()
	{
	}

	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
