package com.fenlerel.msdict.registration;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.registration.MSSNKeyFunctions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Keeps product/site/version records in a private app file. Each change rewrites the whole file.
 */
public class MSDictSerialNumber
{
	// Special version value that does not match any specific version,
	// but covers all possible versions.
	public static short any_version = 4095;

	private static final String SN_DB_NAME = ".mssnDatabase";
	private static int ANDROID_DEVICE_TYPE = MSSNKeyFunctions.DEVICE_SYMBIAN;

	private static class ProductInfo
	{
		short product;
		short site;
		short version;
		// First day the product was used; 0 means the product has expired.
		int firstDay;
		// Tells if the user has input a valid serial number for the product.
		boolean registered = false;
	};

	public static class CannotGetIMEIException extends RuntimeException
	{
		CannotGetIMEIException(String msg)
		{
			super(msg);
		}
	}

	Vector<ProductInfo> _productsInfos;
	
	Context _appContext;
	/**
	 * -1 means the hash has not been computed yet.
	 */
	private int _imeiHash = -1;

	public MSDictSerialNumber(Context applicationContext)
	{
		_appContext = applicationContext;
		_productsInfos = new Vector<ProductInfo>();
		
		LoadProductsInfos();
	}

	// Members

	// -- true if the product/site is registered for the version (or any version)
	public boolean IsRegistered(short product, short site, short version)
	{
		boolean result = false;

		for (int i = 0; i < _productsInfos.size(); i++)
		{
			ProductInfo pi = _productsInfos.elementAt(i);
			// any_version matches every stored version. The first matching record that is
			// registered decides the result.
			if (pi.product == product && pi.site == site && (version == any_version ||	pi.version == version))
				if (_productsInfos.elementAt(i).registered)
				{
					result = true;
					break;
				}
		}

		return result;
	}

	// -- called at the time of purchase (before having the key)
	public void AddProductInfo( short product, short site, short version )
	{
		DebugUtils.Assert(version != any_version);
		if (FindProduct(product, site, version) == -1)
		{
			// -- product not known yet
			// -- add new info with current day (day when product has been used the 1st time)
			AddProduct(product, site, version);
		}
		SaveProductsInfos();
	}

	public void AddExpiredProductInfo(short product, short site, short version)
	{
		DebugUtils.Assert(version != any_version);
		int i = FindProduct(product, site, version);
		if (i == -1)
		{
			// -- product not known yet, add it as expired
			AddExpiredProduct(product, site, version);
		}
		else
		{
			// Force product as expired
			ProductInfo pi = _productsInfos.elementAt(i); 
			// Only the expiry marker changes. The registered flag is kept as it was.
			pi.firstDay = 0; // Expired
		}
		SaveProductsInfos();
	}

	public void AddRegisteredProduct(short product, short site, short version)
	{
		DebugUtils.Assert(version != any_version);
		
		int i = FindProduct(product, site, version);

		if (i == -1)
		{
			// -- If product not known, first add new activation info with current day
			i = AddProduct(product, site, version);
		}
		
		ProductInfo pi = _productsInfos.elementAt(i); 

		if (pi.registered == false)
		{
			pi.registered = true;
			SaveProductsInfos();
			// else already registered, no need to save things
		}
	}

	// --	Interface to UI that adds the key
	public boolean AddKey(MSSNKeyFunctions.Key k)
	{
		IntRef prod_id$ = new IntRef();
		IntRef site_id$ = new IntRef();
		IntRef version$ = new IntRef();
		IntRef key_features$ = new IntRef();
		IntRef checksum$ = new IntRef();

		// --	get info from the key given by the customer 
		MSSNKeyFunctions.CheckKey(k, prod_id$, site_id$, version$, key_features$, checksum$);

		// --	the caller should also check the return value of *AddKey* 
		if  ( (key_features$.value & ANDROID_DEVICE_TYPE) != 0
				&& ValidateHash((int) checksum$.value) )
		{
			// -- Ok, key can be used on this device.
			
			// -- Register the product/site for the version passed by key.
			AddRegisteredProduct((short)prod_id$.value, (short)site_id$.value, (short)version$.value);

			return true;
		}
		
		return false;
	}

	// -- Adds a product with the current day as its first day.
	// -- Returns the index of the new entry.
	private int AddProduct(short product, short site, short version)
	{
		DebugUtils.Assert(version != any_version);
		ProductInfo newElem = new ProductInfo();
		newElem.product = product;
		newElem.site = site;
		newElem.version = version;
		newElem.firstDay = GetDay();
		_productsInfos.add(newElem);
		return _productsInfos.size() - 1;
	}

	// -- see AddProduct; the new entry is marked as expired
	private int AddExpiredProduct(short product, short site, short version)
	{
		DebugUtils.Assert(version != any_version);
		ProductInfo newElem = new ProductInfo();
		newElem.product = product;
		newElem.site = site;
		newElem.version = version;
		newElem.firstDay = 0;
		_productsInfos.add(newElem);
		return _productsInfos.size() - 1;
	}

	// -- returns 
	// -- 0			The product is not known
	// -- -1		The product has expired
	// -- other value	Days passed since the product was first used
	public int GetProductExpiredDays(short product, short site, short version)
	{
		int result ;
		int i = FindProduct(product, site, version);
		if (i == -1)
		{
			result = 0;
		}
		else
		{
			ProductInfo pi = _productsInfos.elementAt(i);
			if (pi.firstDay == 0)
			{
				result = -1;
			}
			else
			{
				// Example: firstDay 19000 and today 19005 give 5. A product first used today also
				// gives 0, the same as an unknown product.
				result = GetDay() - pi.firstDay;
			}
		}
		return result;
	}
	
	void CacheImeiHash()
	{
		if (_imeiHash < 0)
		{
			String imei = GetImei(_appContext);
			// A device ID with no digits throws. _imeiHash stays -1, so the next call tries again.
			if (imei.length() > 0)
			{
				_imeiHash = MSSNKeyFunctions.GenerateHash(imei);
			}
			else
			{
				// Most probably the current platform does not 
				// support getting of IMEI
				throw new CannotGetIMEIException("Cannot access phone IMEI.");
			}
		}
	}

	/**
	 * Keeps only ASCII digits. For example, "35-20 99" becomes "352099".
	 */
	private static String FilterImei(String imei)
	{		
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < imei.length(); i++)
		{
			char digit = imei.charAt(i);
			if (digit >= '0' && digit <= '9')
				buffer.append(digit);
		}
		return buffer.toString();
	}

	static public String GetImei(Context applicationContext)
	{
		TelephonyManager tmgr = (TelephonyManager)	applicationContext.getSystemService(
				   Context.TELEPHONY_SERVICE);

		String imei = "";
		
		if (tmgr != null)
		{
			String deviceId = tmgr.getDeviceId();
			if (deviceId != null)
				imei = FilterImei(deviceId);
		}
		
		return imei;
	}

	boolean ValidateHash(int hash)
	{
		CacheImeiHash();

		return hash == _imeiHash;
	}

	/* Local methods */

	/** 
	 * Search for the product/site/version in the database 
	 * and return its index.
	 * @param product product id
	 * @param site site id
	 * @param version version
	 * @return Index or -1 if not found   
	 */
	private int FindProduct(short product, short site, short version)
	{
		DebugUtils.Assert(version != any_version);
		
		int result = -1;

		for (int i=0; i < _productsInfos.size(); i++)
		{
			if (
					_productsInfos.elementAt(i).version == version
					&& _productsInfos.elementAt(i).product == product
					&& _productsInfos.elementAt(i).site == site
					)
			{
				result = i;
				break;
			}
		}
		return result;
	}

	private int GetDay()
	{
		long t = System.currentTimeMillis();
		// Counts whole UTC days since the epoch. For example, 86,400,000 ms gives day 1.
		return (int)(t / (1000L * 60 * 60 * 24));
	}
	
	// Load database 
	private void LoadProductsInfos()
	{
		FileInputStream fis = null;
		DataInputStream ds = null;
		
		_productsInfos.removeAllElements();
		
		try
		{
			fis = _appContext.openFileInput(SN_DB_NAME);
			ds = new DataInputStream(fis);
			
			// File layout: an int count, then for each record short product, short site, short
			// version, int firstDay and boolean registered. This order must match
			// SaveProductsInfos.
			int nProductsInfos = ds.readInt();
			_productsInfos.ensureCapacity(nProductsInfos);
			
			for (int i = 0; i < nProductsInfos; i++)
			{
				ProductInfo pi = new ProductInfo();

				pi.product = ds.readShort();
				pi.site = ds.readShort();
				pi.version = ds.readShort();
				pi.firstDay = ds.readInt();
				pi.registered = ds.readBoolean();
				
				_productsInfos.addElement(pi);
			}
		}
		catch (FileNotFoundException e)
		{
			// File was not created yet so no products have 
			// been used so far
			_productsInfos.removeAllElements();
		}
		catch (IOException e)
		{
			// File was present but damaged. No information on products
			_productsInfos.removeAllElements();
		}
		finally
		{
			if (ds != null)
			{
				try { ds.close(); }
				catch (IOException e) { /*ignore*/ }
			}

			if (fis != null)
			{
				try { fis.close(); }
				catch (IOException e) { /* ignore */ }
			}				
		}
	}
	
	void SaveProductsInfos()
	{
		
		FileOutputStream fos = null;
		// The old file is removed first. Mode 0 opens the new file as private to the app.
		_appContext.deleteFile(SN_DB_NAME);
		DataOutputStream ds = null;

		try
		{
			fos = _appContext.openFileOutput(SN_DB_NAME, 0);
			ds = new DataOutputStream(fos);
			
			int nProdctsInfos = _productsInfos.size();
			ds.writeInt(nProdctsInfos);

			for (int i = 0; i < nProdctsInfos; i++)
			{
				ProductInfo pi = _productsInfos.elementAt(i);
				ds.writeShort(pi.product);
				ds.writeShort(pi.site);
				ds.writeShort(pi.version);
				ds.writeInt(pi.firstDay);
				ds.writeBoolean(pi.registered);
			}
			ds.close();
			fos.close();
			return;
		}
		catch (IOException e)
		{
			// fall through to clean-up
		}

		// After a failed write, the file is deleted below. The next load then finds no file and
		// starts with an empty list.
		if (ds != null)
		{
			try { ds.close(); }
			catch (IOException e) { /*ignore*/ }
		}

		if (fos != null)
		{
			try { fos.close(); }
			catch (IOException e) { /* ignore */ }
		}				

		// -- never leave in the device a half-written file
		_appContext.deleteFile(SN_DB_NAME);
	}
}
