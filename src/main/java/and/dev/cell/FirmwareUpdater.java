/*
 * Asks a server whether firmware updates exist for the FW and CYP components, gets the image from
 * cache or download, and tells a listener when one is ready. The constructor posts phone, MAC and
 * version, and processResponse turns the pipe-separated reply into one FWUpdateInfo per type.
 * setCurrentFirmwareVersion supplies the installed version. Both paths end in fwUpdateInfoUpdated,
 * which goes ahead only once server data and a non-zero current version are both set, so they may
 * arrive in either order. Images are line arrays ending in "FileComplete", cached in
 * SharedPreferences and read back through the two getters.
 */
package and.dev.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class FirmwareUpdater
{
	private String firmware[];
	private String btFirmware[];
	private FWUpdateInfo fwUpdateInfo;
	private FWUpdateInfo btUpdate;
	private Context mContext;
	private String mPhoneNumber, mDeviceMAC;   
	private double mVersion;
	private FirmwareUpdateListener mFirmwareUpdateListener;
	
	/**
	 * Returns 0 only when the info lookup fails; FWUpdateInfo.getPriority itself returns -1 for a
	 * missing or unparsable priority.
	 */
	public int getPriority(FirmwareType firmwareType)
	{
		try
		{
			FWUpdateInfo i = getFwUpdateInfo(firmwareType);
			if(i != null)
				return i.getPriority();
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
		
		return 0;
	}
	
	/**
	 * The available flag becomes true only in fwDownloadComplete.
	 */
	public boolean isUpdateAvailable(FirmwareType firmwareType)
	{
		try
		{
			FWUpdateInfo i = getFwUpdateInfo(firmwareType);
			if(i != null)
				return i.available;
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
		return false;
	}
	
	/**
	 * Builds an unescaped form body, for example "phone=P&mac=M&version=2.0" for version 2.0.
	 */
	private String getPostString()
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			sb.append("phone=");
			sb.append(mPhoneNumber);
			sb.append("&mac=");
			sb.append(mDeviceMAC);
			sb.append("&version=");
			sb.append(mVersion);
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
		return sb.toString();
	}
	
	 public FirmwareUpdater(Context c, String phoneNumber, String mac, 
			double version, FirmwareUpdateListener firmwareUpdateListener)
	 {		
		try
		{		
			mContext = c;			
			mPhoneNumber = phoneNumber;
			mDeviceMAC = mac;
			mVersion = version;
			mFirmwareUpdateListener = firmwareUpdateListener;
		 
			// The reply is handled by processResponse from the connection's callback, after the
			// constructor has returned.
			new HTTPConnection(ServerCommunication.url("phones.company.example", "starttrip.php"), getPostString(), 
				new HTTPConnectionCallback()
				{
					@Override
					void onError(Exception e) 
					{
						super.onError(e); 
					}
					
					@Override
					void onResponse(String s)
					{
						processResponse(s);
					}
				}
			).start();
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	private String getFirmwarePrefix(FirmwareType type)
	{
		try
		{
			switch(type)
			{
				case FW:
					return "fw";
				case CYP:
					return "cyp";
			}
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
		// Also reached when type is null, because the switch then throws and the catch falls
		// through.
		return "";
	}
	
	private boolean doWeHaveFirmwareVersion(String version, FirmwareType fwType)
	{
		try
		{
			// The preferences file and its single key are both prefix plus version, for example
			// "fw130" for FW target "130".
			SharedPreferences sharedPref = mContext.getSharedPreferences(
					getFirmwarePrefix(fwType) + version, Context.MODE_PRIVATE);				
			String topLevelFileName = getFirmwarePrefix(fwType) + version;
			String fileContents = sharedPref.getString(topLevelFileName, "");
			GeneralInfo.log("Read a firmware: " + fileContents.length());
			// A cached image counts only if it is longer than 5 characters and its last line is
			// "FileComplete"; a hit also loads it into the matching array.
			if(fileContents.length() > 5)
			{	
				String h[] = fileContents.split("\n");
				if(h[h.length - 1].equals("FileComplete"))
				{
					GeneralInfo.log("We have this firmware version");
					if(fwType == FirmwareType.FW)
						firmware = h;
					else
						btFirmware = h;
					return true;
				}
				else
				{
					GeneralInfo.log("Need to download the firmware");
					return false;
				}
			}
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
		return false;
	}
	
	void setCurrentFirmwareVersion(int currentVersion)
	{
		setCurrentFirmwareVersion(currentVersion, FirmwareType.FW);
	}

	synchronized void setCurrentFirmwareVersion(int currentVersion, FirmwareType fwType)
	{
		try
		{
			GeneralInfo.log("[fw] got current firmware version: " + currentVersion);
			FWUpdateInfo i = getFwUpdateInfo(fwType);
			// Never taken in practice, because getFwUpdateInfo creates the object on demand.
			if(i == null)
				i = new FWUpdateInfo();
			i.currentVersion = currentVersion;
			fwUpdateInfoUpdated(i);
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
	}

	private FWUpdateInfo getFwUpdateInfo(FirmwareType fwType)
	{
		try
		{
			// FW has its own slot, and every other type, here CYP, shares btUpdate.
			if(fwType == FirmwareType.FW)
			{
				if(fwUpdateInfo == null)
					fwUpdateInfo = new FWUpdateInfo();
				return fwUpdateInfo;
			}
			
			if(btUpdate == null)
				btUpdate = new FWUpdateInfo();
			return btUpdate;
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
		return null;
	}
	
	private synchronized void updateFirmwareUpdateInfo(String comm, String target, String priority, FirmwareType fwType)
	{
		try
		{
			GeneralInfo.log("[fw] inside updateFirmwareUpdateInfo " + comm + " " + target + " " + priority + " " + fwType);
			
			FWUpdateInfo i = getFwUpdateInfo(fwType);
			if(i == null)
				i = new FWUpdateInfo();
			
			i.fwType = fwType;
			i.minUpdateVersionStr = comm;
			i.targetUpdateVersionStr = target;
			// Stored raw; shouldApplyUpdate and getPriority parse these strings.
			i.updatePriorityStr = priority;		
			
			fwUpdateInfoUpdated(i);
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
	}

	private synchronized void fwUpdateInfoUpdated(FWUpdateInfo i)
	{
		if(shouldApplyUpdate(i))
		{
			// Priority 50 always downloads again, even when a complete cached copy exists.
			if(doWeHaveFirmwareVersion(i.targetUpdateVersionStr, i.fwType) && i.getPriority() != 50)
			{
				GeneralInfo.log("we already have this firmware version");
				fwDownloadComplete(i);
				
			}
			else
			{
				GeneralInfo.log("Need to download the firmware");
				downloadFirmware(i);
			}
		}
		else
		{
			GeneralInfo.log("[fw] shouldapplyupdate returned false");
		}
	}
	
	private boolean shouldApplyUpdate(FWUpdateInfo i)
	{
		try
		{
			GeneralInfo.log("[fw] inside shouldApplyUpdate " + i.currentVersion + " " + i.minUpdateVersionStr);
			// Worked case: current 0x120 (288), min "100" (256), target "130" (304); 288 differs
			// from 304 and is at least 256, so the update applies. A current of 0x0F0 (240) is
			// below 256 and is refused.
			if(i.currentVersion == 0)
				return false;
			
			if(i.minUpdateVersionStr == null)
				return false;
			
			if(i.getPriority() == -1)
				return false;
			
			// Both version strings are hex; a null or non-hex value throws, and the catch returns
			// false.
			int commit = Integer.parseInt(i.minUpdateVersionStr, 16);
			int target = Integer.parseInt(i.targetUpdateVersionStr, 16);
			
			if(target == i.currentVersion || i.currentVersion == 0)
				return false;
			
			if(i.currentVersion < commit)
				return false;
			
			return true;
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
		
		return false;
	}

	private void processResponse(String response)
	{
		try
		{
			GeneralInfo.log("[fw] Firmware response: " + response);
			// Field 1 equal to "1" means update data follows, with FW min, target and priority in
			// fields 2 to 4 and CYP in 5 to 7; "x|1|100|130|5" updates FW only.
			String fields[] = response.split("\\|");
			if(fields[1].equals("1"))
			{
				GeneralInfo.log("[fw] fields.length: " + fields.length);
				if(fields.length > 4)
				{
					updateFirmwareUpdateInfo(fields[2], fields[3], fields[4], FirmwareType.FW);
					
					if(fields.length > 7)
					{
						updateFirmwareUpdateInfo(fields[5], fields[6], fields[7], FirmwareType.CYP);
					}
				}
			}			
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	private void downloadFirmware(final FWUpdateInfo i)
	{
		try
		{
			GeneralInfo.log("Downloading FW");			
			// The image URL is prefix plus target version plus ".php", for example "cyp130.php".
			new HTTPConnection(ServerCommunication.url("phones.company.example", 
					getFirmwarePrefix(i.fwType) + i.targetUpdateVersionStr + ".php"),
					getPostString(),
					new HTTPConnectionCallback()
			{
				@Override
				void onResponse(String s)
				{
					try
					{
						String h[] = s.split("\n");
						GeneralInfo.log("Fiwmware Downloaded..." + s.length());
						// An image lacking the "FileComplete" last line is dropped with no retry.
						if(h[h.length - 1].equals("FileComplete"))
						{
							GeneralInfo.log("Complete FW Image");
							if(i.fwType == FirmwareType.FW)
								firmware = h;
							else
								btFirmware = h;
							// Saved before notifying, so a later cache check for this version
							// finds it.
							saveFirmware(i.fwType, i.targetUpdateVersionStr, s);
							fwDownloadComplete(i);
						}
					}
					catch(Exception e)				
					{
						ExceptionTracker.log(e);
					}
				}
				
				@Override
				void onError(Exception e) 
				{
					super.onError(e);
				}
			}
			).start();
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	@SuppressLint("ApplySharedPref")
	private void saveFirmware(FirmwareType fwType, String version, String firmware)
	{
		try
		{
			SharedPreferences sharedPref = mContext.getSharedPreferences(
					getFirmwarePrefix(fwType) + version, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			String topLevelFileName = getFirmwarePrefix(fwType) + version;
			editor.putString(topLevelFileName, firmware);
			// commit writes synchronously, which the SuppressLint annotation allows.
			editor.commit();
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
			GeneralInfo.log("Exception writting fw: " + e);
		}
	}
	
	private void fwDownloadComplete(FWUpdateInfo i)
	{
		try
		{
			i.downloading = false;
			i.available = true;
			if(mFirmwareUpdateListener != null)
				mFirmwareUpdateListener.onFirmwareUpdateAvailable(i.fwType);
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Null until an FW image has been loaded from cache or downloaded.
	 */
	String[] getFirmwareArray() {
		return firmware;
	}
	
	String[] getBluetoothFirmwareArray() {
		return btFirmware;
	}
	
	public interface FirmwareUpdateListener
	{
		void onFirmwareUpdateAvailable(FirmwareType fwType);
	}
	
	class FWUpdateInfo
	{
		String minUpdateVersionStr;
		String targetUpdateVersionStr;
		String updatePriorityStr;
		FirmwareType fwType;
		
		int currentVersion = 0;
		boolean downloading;
		boolean available;
		
		/**
		 * Reads the priority from the shared info for this object's fwType, not from its own
		 * fields. Empty gives -1, which shouldApplyUpdate treats as no update, and a null or
		 * non-numeric value also ends in -1.
		 */
		public int getPriority()
		{
			try
			{
				FWUpdateInfo i = getFwUpdateInfo(fwType);
				
				if(i.updatePriorityStr.isEmpty())
					return -1;
		
				if(i != null)
					return Integer.parseInt(i.updatePriorityStr);
			}
			catch(Exception e)
			{
				ExceptionTracker.log(e);
			}
			return -1;
		}
	}
	
	enum FirmwareType
	{
		FW,
		CYP,
	};

}
