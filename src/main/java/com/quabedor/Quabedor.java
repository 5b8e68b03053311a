/*
 * Quabedor is the MIDlet entry point, and it also gives the rest of the app static access to JAD
 * properties, device flags, key codes and packed resources. The constructor stores the single
 * instance and sets up MainScreen and ChatMessage. startApp then reads device properties once and
 * starts or resumes the core screen. pauseApp and destroyApp forward to ChatMessage and the core
 * screen. Resources are read through a 28-slot cache that holds one bank at a time.
 * openResourceStream and loadImage fall back to plain class resources when the cache yields
 * nothing.
 */
package com.quabedor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import javay.microedition.lcdui.MIDhack;

import unnamed.ChatMessage;
import unnamed.ContactGroup;
import unnamed.MainScreen;
import unnamed.TextWrap;

public class Quabedor extends MIDhack {
	
	////////////////////////
	private MainScreen core;
	/**
	 * Every static property getter dereferences this field, so none of them may be called before
	 * the constructor has run.
	 */
	private static Quabedor instance;
	private boolean initialized = false;
	private static String vendor = "";
	private static String model = "";

	/*
	** Returns an empty string
	*/
	public static String getEmptyString() { return ""; }
	
	public static String getModel() { return Quabedor.model; }

	public static String getVendor() { return Quabedor.vendor; }

	public static MIDhack getInstance() { return Quabedor.instance; }
	
	/**
	 * Defaults to true and becomes false in startApp only when the device property list contains
	 * platformRequestNotSupported.
	 */
	private static boolean platformRequestSupported = true;
	
	/**
	 * Checks if platform request is supported
	 * @return boolean
	 */
	public static boolean isPlatformRequestSupported() {
		return platformRequestSupported;
	}
	
	private static boolean soundReloadNeeded = false;
	
	/**
	 * Checks if sound needs to be reloaded
	 * @return boolean true if reload is needed, false if not
	 */
	public static boolean isSoundReloadNeeded(){
		return soundReloadNeeded;
	}
	
	/**
	 * Checks if autoUpgrade enabled for this version;
	 * it is enabled unless the AutoUpgrade-Enabled property is set
	 * @return boolean
	 */
	public static boolean isAutoUpgradeEnabled() {
		String autoUpgrade= Quabedor.getProperty("AutoUpgrade-Enabled");
		// A missing or empty AutoUpgrade-Enabled value means enabled, and any non-empty value,
		// even "true", disables it.
		if (autoUpgrade==null || autoUpgrade.equals("")) {
			return true;
		}
		else
			return false;
	}
	protected void startApp() {
		try {
		// Device setup runs only on the first start, and later calls after a pause go straight to
		// reactivation.
		if (!initialized) {
			core = new MainScreen(this);
			Hashtable props = MainScreen.getDeviceInfo();
			Quabedor.vendor = (String)props.get("vendor");
			Quabedor.model = (String)props.get("model");

			MainScreen.loadDeviceProperties(props);
			String flurry_status = props.get("Properties").toString();
			//Checking for properties
			if(flurry_status.compareTo("")!=0) {
				// The Properties value is a comma list of flags, so "needsSoundReload,noFlurry"
				// sets soundReloadNeeded and calls ChatMessage.disableFlurry; unknown tokens are
				// ignored.
				String properties [] = ChatMessage.split(flurry_status,',');
				for(int i=0;i<properties.length;i++)
				{
					if(properties[i].equals("platformRequestNotSupported")) platformRequestSupported=false; 
					else if(properties[i].equals("needsSoundReload")) soundReloadNeeded=true;
					else if(properties[i].equals("noFlurry")) ChatMessage.disableFlurry();	
					}
			}

			initialized = true;
		}
		
		/*
		** Reactivating
		*/
		
		if (core != null) {
			// The first activation starts the core screen, and each later one only clears its
			// paused flag.
			if (!core.isStarted()) {
				core.start((short)0, false);
			} else {				
				core.setPaused(false);
			}
		}
		} catch (Throwable t) { }
	}

	/**
	** Entries of the currently loaded resource bank; the resource index
	** string names each resource with its bank and position in the bank
	*/
	private static byte[][] resourceCache = new byte[28][];
	/**
	 * Number of the bank whose entries currently fill resourceCache, so a repeat request for the
	 * same bank can skip reading files.
	 */
	private static int loadedBank;
	public static byte[] loadResourceBytes(String name) throws IOException {
			synchronized(resourceCache) {
			int nameLen = name.length();
			int i = 0;
			// The name only counts as a match in the index string when a zero char sits right
			// before it. It must also be followed by a bank char, a position char and a zero char.
			while ((i="".indexOf(name, i + 1)) != -1 && nameLen != 0) {
				if ("".charAt(i - 1) == 0) {
					i += nameLen;
					if ("".charAt(i + 2) == 0) {
						byte[][] cache = resourceCache;
						int bankNum = 	"".charAt(i);
						// Positions in the index start at 1, so position 1 maps to cache slot 0.
						int index = ("".charAt(i + 1) - 1);
						int	j;

						if (loadedBank == bankNum) {
							byte[] cached = cache[index];
							if (cached != null) {
								// A cached entry is handed out once and its slot is cleared, so a
								// second request for it reloads the whole bank.
								cache[index] = null;
								return cached;
							}
						}

						// A different bank, or a slot already taken, empties all 28 slots before
						// the bank is read again.
						for (j=0; j < 28; j++) {
							cache[j] = null;
						}

						i = bankNum + 1;
						loadedBank = bankNum;
						Class clazz = "".getClass();
						// The char stored at the bank number gives the total entry count for that
						// bank, and the loop below stops once this many slots are filled.
						int maxIndex = "".charAt(bankNum);
						for (j = 0; true; ) {
							int resNamePos = "".indexOf(0, i);
							String resName = "".substring(i, resNamePos);
							DataInputStream resInput = new DataInputStream(clazz.getResourceAsStream(resName));

							// After each zero-terminated file name comes a char with that file's
							// entry count. For example, files holding 3 and 2 entries fill slots 0
							// to 2 and then 3 to 4, ending at maxIndex 5.
							int end = j + "".charAt(resNamePos + 1);
							i = resNamePos + 2;

							while (j < end) {
								// Each entry's length is stored in the index
								byte b[] = new byte["".charAt(i++)];
								resInput.readFully(b);

								cache[j++] = b;
							}
							resInput.close();
							resInput = null;

							if (j == maxIndex) {
								byte[] b = cache[index];
								cache[index] = null;
								return b;
							}
						}
					}
				}
			}
			return null;
		}
	}
	
	
	//The expiry period in milliseconds, -1 until computed
	private static long expiryMillis= -1;
	
	/**
	 * The result is cached in expiryMillis after the first call.
	 */
	public static long getExpiryPeriod() {
		if (expiryMillis>-1){
		return expiryMillis;
		}
		String expiryDate = getProperty("");
		expiryMillis = 0;
		if(expiryDate == null)
			{
			// With no property, the period is 30 days, which is 2,592,000,000 ms.
			expiryMillis = 30L * 24 * 60 * 60 * 1000;
			return expiryMillis;
			}
		try {
		// The value is read as optional days, hours and minutes segments. Each segment starts just
		// after the previous marker that was found, or at 0 if none was.
		int indexDays=expiryDate.indexOf("");
		if(indexDays!=-1)
			expiryMillis += Long.parseLong(expiryDate.substring(0,indexDays)) * 24 * 60 * 60 * 1000;
		int indexHours=expiryDate.indexOf("");
		if(indexHours!=-1)
			expiryMillis += Long.parseLong(expiryDate.substring((indexDays==-1)?0:indexDays+1,indexHours)) * 60 * 60 * 1000;
		int indexMins=expiryDate.indexOf("");
		if(indexMins!=-1)
			expiryMillis += Long.parseLong(expiryDate.substring((indexHours==-1)?((indexDays==-1)?0:indexDays+1):indexHours+1,indexMins)) * 60 * 1000;
		
		if(expiryMillis < 60000)
				return 30L * 24 * 60 * 60 * 1000;
			} catch (NumberFormatException e) { expiryMillis = 30L * 24 * 60 * 60 * 1000; }

		return expiryMillis;
	}

	public static void releaseResources() {
		// The selected contact defaults to 0 unless item 0x0101 exists and a current group is set.
		int selContact = 0;
		if (ChatMessage.getItem((short)0x0101) != null) {
			ContactGroup group = ChatMessage.getCurrentGroup();
			if (group != null) {
				selContact = group.getSelectedIndex();
			}
		}
		
		ChatMessage.setSelectedContact(selContact);
		ChatMessage.clearBuffers();
		if (Quabedor.instance.core != null) {
			ChatMessage.restoreState(ChatMessage.getCurrentState());
			MainScreen.resetState();
		}
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Each shutdown step has its own try, so a failure in one still lets the later steps run.
		try {
			ChatMessage.getSession().close();
		} catch (Exception e) { }
		try {
			ChatMessage.getManager().release();
		} catch (Exception e) { }
		try {
			ChatMessage.shutdown();
		} catch (Throwable t) { }
	}

	protected void pauseApp() {
		try {
		ChatMessage.onPause();
		if(core!=null) core.setPaused(true);
		} catch (Throwable t) { }
	}

	//Destroys and terminates the application

	public static void quit() {
		try {
		// destroyApp runs before notifyDestroyed so that ChatMessage is shut down before the
		// MIDlet is reported destroyed.
		if (Quabedor.instance != null) {
			Quabedor.instance.destroyApp(true);
			Quabedor.instance.notifyDestroyed();
		}
		} catch (MIDletStateChangeException e) { }
	}

	public Quabedor() {
		// Setup global entry point
		Quabedor.instance = this;

		// MainScreen.setup and ChatMessage.initialize run in the constructor, so they are done
		// before the first startApp.
		MainScreen.setup();

		ChatMessage.initialize();
	}
	
	public static String getLangUrl() {
		return Quabedor.instance.getAppProperty("Quabedor-Lang-URL");
	}
	
	public static String getDeviceModel() {
		return Quabedor.instance.getAppProperty("Device-Model");
	}

	public static String getCampaignId() {
		return Quabedor.instance.getAppProperty("Quabedor-CampaignID");
	}

	public static String getDeviceBrand() {
		return Quabedor.instance.getAppProperty("Device-Brand");
	}

	public static String getPartnerId() {
		return Quabedor.instance.getAppProperty("Quabedor-PartnerID");
	}

	public static String getBranch() {
		return Quabedor.instance.getAppProperty("Quabedor-Branch");
	}

	public static String getDeviceProperties() {
		return Quabedor.instance.getAppProperty("Device-Properties");
	}
	
	public static String getVersion() {
		return Quabedor.instance.getAppProperty("MIDlet-Version");
	}

	public static String getProperty(String key) {
		return Quabedor.instance.getAppProperty(key);
	}

	public static InputStream openResourceStream(String name) {
		byte[] resBytes;

		try {
			resBytes= loadResourceBytes(name);
		}
		catch (IOException e) {
			resBytes= null;
		}
		
		// A null result or an IOException from the cache makes the stream come from a class
		// resource of the same name.
		if (resBytes == null)
			return name.getClass().getResourceAsStream(name);
		else
			return new ByteArrayInputStream(resBytes);
	}
	
    public static Image loadImage(String name) throws IOException {
    	// Unlike openResourceStream, an IOException from the cache reaches the caller here.
    	byte[] resBytes = loadResourceBytes(name);
    	if (resBytes == null)
    		return Image.createImage(name);
    	else
    		return Image.createImage(resBytes, 0, resBytes.length);
    }
	
	public static String getFullVersion() {
		String partnerId= getPartnerId();
		// Without a partner ID, the result is just the MIDlet-Version value, and with one it
		// becomes version-partnerId.
		if (null == partnerId)
			return getVersion();
		else
			return getVersion() + "-" + partnerId;
	}
	
	public static int getRskCode() {
		// Each key getter passes a default to TextWrap.parseInt: -7 for RSK, -6 for LSK and the
		// Canvas game-action constants for the directions and OK.
		return TextWrap.parseInt(Quabedor.instance.getAppProperty("Quabedor-RSK"), -7);
	}
	
	public static int getDownCode() {
		return TextWrap.parseInt(Quabedor.instance.getAppProperty("Quabedor-DOWN"), Canvas.DOWN);
	}
	
	public static int getLskCode() {
		return TextWrap.parseInt(Quabedor.instance.getAppProperty("Quabedor-LSK"), -6);
	}

	public static int getOkCode() {
		return TextWrap.parseInt(Quabedor.instance.getAppProperty("Quabedor-OK"), Canvas.FIRE);
	}
	
	public static int getRightCode() {
		return TextWrap.parseInt(Quabedor.instance.getAppProperty("Quabedor-RIGHT"), Canvas.RIGHT);
	}

	public static int getLeftCode() {
		return TextWrap.parseInt(Quabedor.instance.getAppProperty("Quabedor-LEFT"), Canvas.LEFT);
	}

	public static int getUpCode() {
		return TextWrap.parseInt(Quabedor.instance.getAppProperty("Quabedor-UP"), Canvas.UP);
	}
}
