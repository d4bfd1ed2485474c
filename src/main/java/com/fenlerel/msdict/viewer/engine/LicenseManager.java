package com.fenlerel.msdict.viewer.engine;

import android.content.Context;

import com.fenlerel.msdict.registration.MSDictSerialNumber;
import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * Answers from the registration database whether a product is registered and how much of its
 * trial is left.
 */
public class LicenseManager
{
	public static final int TRIAL_DAYS = 7;

	private Context _context;
	private MSDictSerialNumber _serialNumber;

	public LicenseManager(Context context)
	{
		_context = context;
	}

	public void load()
	{
		_serialNumber = new MSDictSerialNumber(_context);
	}

	// -- registered for any version
	public boolean isRegistered(short product, short site)
	{
		return _serialNumber.IsRegistered(product, site, MSDictSerialNumber.any_version);
	}

	// -- trial days left, 0 once the trial has expired
	public int getValidityPeriod(short product, short site)
	{
		int days = _serialNumber.GetProductExpiredDays(product, site, MSDictApp.VIEWER_VERSION);

		if (days < 0)
			return 0;

		return Math.max(TRIAL_DAYS - days, 0);
	}
}
