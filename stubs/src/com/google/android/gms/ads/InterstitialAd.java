/*
 * Stand-in for the ad service's InterstitialAd (com.google.android.gms.ads), written for this
 * project: it never loads an ad, so isLoaded stays false and show does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void loadAd(AdRequest request)
	{
	}

	public boolean isLoaded()
	{
		return false;
	}

	public void show()
	{
	}
}
