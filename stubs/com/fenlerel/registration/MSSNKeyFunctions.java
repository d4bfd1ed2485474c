package com.fenlerel.registration;

import com.fenlerel.IntRef;

/**
 * STAND-IN for the maker's licence-key library, which can't be had. CheckKey accepts no key: it
 * leaves every output 0, so no key registers a product. GenerateHash hashes the IMEI digits.
 */
public class MSSNKeyFunctions
{
	public static final int DEVICE_SYMBIAN = 0x01;

	public static class Key
	{
	}

	public static void CheckKey(Key k, IntRef product, IntRef site, IntRef version, IntRef features, IntRef checksum)
	{
	}

	// -- a non-negative hash of the IMEI digits
	public static int GenerateHash(String imei)
	{
		int hash = 0;

		for (int i = 0; i < imei.length(); i++)
			hash = (hash * 31 + imei.charAt(i) - '0') & 0x7fffffff;

		return hash;
	}
}
