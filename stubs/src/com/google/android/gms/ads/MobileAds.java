/*
 * Stand-in for the ad service's MobileAds (com.google.android.gms.ads), written for this project:
 * the ad service is not rebuilt, so initialising it does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
	public static void initialize(Context context, String applicationCode)
	{
	}
}
