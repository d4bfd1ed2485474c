/*
 * Checks the registration database against the Robolectric application: a product's trial, its
 * expiry and registration, read directly and through LicenseManager, and the hash made from the
 * device id.
 */
package com.fenlerel.msdict.registration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.fenlerel.msdict.viewer.engine.LicenseManager;
import com.fenlerel.registration.MSSNKeyFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MSDictSerialNumberTest
{
	Context app = RuntimeEnvironment.getApplication();

	@Test
	public void trialRunsOutAndRegistrationIsSavedAndLoaded()
	{
		MSDictSerialNumber sn = new MSDictSerialNumber(app);
		LicenseManager licenses = new LicenseManager(app);

		sn.AddProductInfo((short) 12, (short) 3, (short) 7);
		assertEquals(0, sn.GetProductExpiredDays((short) 12, (short) 3, (short) 7));
		// load makes the serial-number object that the LicenseManager queries read, so the second
		// load below is what lets them see the expiry and registration.
		licenses.load();
		// Expired days are 0, so the period is 7 - 0, all of TRIAL_DAYS.
		assertEquals(LicenseManager.TRIAL_DAYS, licenses.getValidityPeriod((short) 12, (short) 3));
		assertFalse(licenses.isRegistered((short) 12, (short) 3));

		// no key is accepted
		assertFalse(sn.AddKey(new MSSNKeyFunctions.Key()));

		sn.AddExpiredProductInfo((short) 12, (short) 3, (short) 7);
		sn.AddRegisteredProduct((short) 12, (short) 3, (short) 7);
		MSDictSerialNumber loaded = new MSDictSerialNumber(app);
		// -1 marks an expired trial, which getValidityPeriod turns into 0.
		assertEquals(-1, loaded.GetProductExpiredDays((short) 12, (short) 3, (short) 7));
		assertTrue(loaded.IsRegistered((short) 12, (short) 3, MSDictSerialNumber.any_version));
		// The registration is for version 7, so version 6 doesn't match while any_version does.
		assertFalse(loaded.IsRegistered((short) 12, (short) 3, (short) 6));
		licenses.load();
		assertEquals(0, licenses.getValidityPeriod((short) 12, (short) 3));
		assertTrue(licenses.isRegistered((short) 12, (short) 3));
	}

	@Test
	public void imeiHashIsMadeFromTheDeviceIdDigits()
	{
		MSDictSerialNumber sn = new MSDictSerialNumber(app);
		assertThrows(MSDictSerialNumber.CannotGetIMEIException.class, () -> sn.ValidateHash(0));

		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("35-20 99");
		// Only the digits of the device id are kept.
		assertEquals("352099", MSDictSerialNumber.GetImei(app));
		assertTrue(sn.ValidateHash(MSSNKeyFunctions.GenerateHash("352099")));
	}
}
