/*
 * Watches call-state, outgoing-call, text-message and headset events. While Globals.inManagedState
 * is set, it asks shouldEndCall whether to hang up a call and then ends it through whichever
 * mechanism endPhoneCall selects for the API level and device. Construction registers a call-state
 * listener, an outgoing-call receiver, a local broadcast receiver and three headset receivers, and
 * binds the Bluetooth headset profile proxy; dispose tears these down, so an instance owns its
 * registrations for its lifetime. Static state is shared by every instance and by the static
 * helpers: the last incoming and outgoing numbers, the Bluetooth audio state, the blocked-call
 * counter and the one-minute auto-reply throttle. A separate static path registers the device
 * number: verifyPhoneNumber reads or derives it, doPhoneCommunication posts it, and
 * postPhoneCommunication either prompts the user or stores it and announces it.
 */
package and.dev.cell;

import com.google.android.mms.pdu_alt.PduParser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.telephony.ITelephony;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.britetia.spcclib.ISPCCServiceConnectionListener;
import com.britetia.spcclib.SPCCServiceProvider;
import com.britetia.spcclib.protect.SPCCTelephony;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance is built per Context and must be disposed with dispose; most of the call-decision
 * helpers are static, so they can also be called from other components that hold no instance.
 */
public class TruceTelephony
{
	/**
	 * Last Bluetooth SCO audio state taken from ACTION_AUDIO_STATE_CHANGED. It starts as
	 * disconnected, so before any broadcast arrives shouldEndCall treats headset audio as off. It
	 * is static, so every instance reads the same value.
	 */
	private static int callAudioState = BluetoothHeadset.STATE_AUDIO_DISCONNECTED;

	private static IncomingReceiver incomingReceiver;		// listens to incoming calls and blocks them
	private OutgoingReceiver outReceiver;					// listens to outgoing calls
	/**
	 * Counts calls hung up by either the ringing or the outgoing path; atomic so increments from
	 * different threads are not lost.
	 */
	private static final AtomicInteger blockedCalls = new AtomicInteger();

	/**
	 * Lower-cased bodies of texts that arrived while a call was active and read-aloud was on.
	 * handleSMSMessage adds to it on a worker thread and readQueuedSMS drains it from the
	 * call-state callback, hence the synchronized wrapper.
	 */
	private final List<String> queuedSMS = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Outer MyPhoneStateListener; its constructor registers itself with TelephonyManager, so
	 * assigning this field is what starts callbacks, and unregisterPhoneListener must run before a
	 * replacement is created.
	 */
	private PhoneStateListener phoneListener;
	private Context mContext;
	/**
	 * Registered through LocalBroadcastManager, so only intents sent through that same manager
	 * inside the app reach it.
	 */
	private BroadcastReceiver mBroadcastReceiver;           // Listens for incoming messages, managed state and permission broadcasts

	private BroadcastReceiver btHeadsetConnectionReceiver;
	private BroadcastReceiver headsetStateChangedReceiver;
	private BroadcastReceiver btConnectionStateChangedReceiver;
	/**
	 * Handler on its own HandlerThread that delays the reaction to a Bluetooth audio drop.
	 * Quitting its looper cancels any pending check and ends the thread; the field is then nulled
	 * so the next drop builds a fresh one.
	 */
	private Handler headsetDisconnectHandler;
	/**
	 * Filled in asynchronously by the profile-proxy callback, so it is null until the service
	 * connects and again after it disconnects; every reader checks for null.
	 */
	private BluetoothHeadset mBluetoothHeadset = null;

	/**
	 * Addresses auto-replied to, with send times, used to send at most one reply per address per
	 * minute. It is created lazily and touched only inside the static synchronized methods, which
	 * share the class lock.
	 */
	private static List<RecentText> recentTexts;
	private static String		lastOutgoingNumber = "";
	/**
	 * Set by the ringing paths and read by isCurrentCallWhitelisted when the current call is not
	 * outgoing; lastOutgoingNumber plays the same role for outgoing calls and is set by
	 * onOutgoingCall.
	 */
	static String				lastIncomingNumber = "";
	/**
	 * Set when isDefaultDialerNeeded has to postpone its probe because a call is active. Both
	 * call-state listeners check it on IDLE and restart the check through CellService.
	 */
	static boolean				needToCheckIsDefaultDialerNeeded = false;
	/**
	 * Held only between SPCCServiceProvider.get and its connection callback, which ends the call,
	 * closes the provider and clears this field.
	 */
	static SPCCServiceProvider	sp = null;

	// Action sent for incoming whatsapp messages
	static final String ACTION_INCOMING_WHATSAPP = "and.dev.cell.ACTION_INCOMING_WHATSAPP";
	/**
	 * Extra key for the contact name that accompanies ACTION_INCOMING_WHATSAPP; incomingWhatsApp
	 * resolves it to a number.
	 */
	static final String EXTRA_CONTACT_NAME = "and.dev.cell.EXTRA_CONTACT_NAME";


	/**
	 * mContext must be assigned first because both registration steps use it. Any exception is
	 * only logged, so a failure part way through can leave the receivers registered but the
	 * Bluetooth proxy unbound.
	 */
	public TruceTelephony(Context c)
	{
		try
		{
			mContext = c;
			registerReceivers();
			connectBluetoothHeadsetProfileProxy();
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Undoes the constructor: receivers first, then the headset proxy. mContext is nulled at the
	 * end, so later calls on this instance fail inside their own try blocks and are only logged.
	 */
	public void dispose()
	{
		try
		{
			unregisterReceivers();
			if (mBluetoothHeadset != null)
				BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
			mBluetoothHeadset = null;
			mContext = null;
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Looks up the "phone" binder through the hidden ServiceManager and wraps it as ITelephony. It
	 * returns null when the lookup throws, and every caller checks for that.
	 */
	private static ITelephony getPhone()
	{
		try
		{
			return ITelephony.Stub.asInterface(ServiceManager.getService("phone"));
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}

		return null;
	}

	/**
	 * Runs after the registration request finishes, whether the server answered or not. If no
	 * phoneUniqueId has been assigned yet (it is still 0), the user is asked for the number.
	 * Otherwise the number, country code and E.164 form are saved under "Preferencepx", so the
	 * next verifyPhoneNumber takes its saved-number branch, and phoneNumberVerified follows.
	 */
	static void postPhoneCommunication(Context context, String devicePhoneNumber, int countryCode, String e164number)
	{
		try
		{
			if (Policy.phoneUniqueId == 0)
				promptUserForPhoneNumber(context);
			else
			{
				Globals.phoneNumber = devicePhoneNumber;
				Prefs.put("Preferencepx", "tempPhone", Globals.phoneNumber);
				Prefs.put("Preferencepx", "countryCode", countryCode);
				Prefs.put("Preferencepx", "e164", e164number);
				phoneNumberVerified(context);
			}
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Builds the form body with each value encoded by PHPSafeEncoder; the country code gets a
	 * leading plus first, so 44 is sent as the encoding of "+44". On a response the reply is
	 * parsed first, which may set Policy.phoneUniqueId, and only then does postPhoneCommunication
	 * run. On an error it runs directly, so the flow always continues. The request times out after
	 * 2000 ms.
	 */
	static void doPhoneCommunication(final Context context, final String devicePhoneNumber, final int countryCode, final String e164number)
	{
		try
		{
			String postString = "phone="+PHPSafeEncoder.encode(devicePhoneNumber)+
					"&countrycode="+PHPSafeEncoder.encode("+"+countryCode)+
					"&full_number="+PHPSafeEncoder.encode(e164number)+
					"&dont_text=1&confirm=7"+
					"&bundleID="+PHPSafeEncoder.encode(context.getPackageName())+
					"&sideload=0";

			HTTPConnection httpConnection = new HTTPConnection(ServerCommunication.url("phones.acmeguard.example", "vehicles12.php?"),
					postString,
					new HTTPConnectionCallback()
					{
						@Override
						void onResponse(String response)
						{
							TruceTelephony.handlePhoneNumberServerResponse(context, response);
							postPhoneCommunication(context, devicePhoneNumber, countryCode, e164number);
						}

						@Override
						void onError(Exception ex)
						{
							super.onError(ex);

							// IOExceptions get an extra log line on top of whatever the base
							// onError does.
							if(ex instanceof IOException)
								GeneralInfo.log("IOException: " + ex);

							postPhoneCommunication(context, devicePhoneNumber, countryCode, e164number);
						}
					});

			httpConnection
					.setTimeout(2000)
					.start();
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	// Uses the saved phone number if there is one, otherwise reads the number from the device
	// and registers it with the server, prompting the user when it can't be determined.
	@SuppressLint("HardwareIds")
	static void verifyPhoneNumber(final Context context)
	{
		try
		{
			// An empty saved "tempPhone" means no number has been stored yet; that choice selects
			// between deriving the number from the device and reusing the saved one.
			String phone = Prefs.getString("Preferencepx", "tempPhone", "");

			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String devicePhoneNumber = "";
			int countryCode = -1;
			String e164number = "";

			if (Permissions.checkPermission(context, Manifest.permission.READ_PHONE_STATE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				GeneralInfo.log("android.permission.READ_PHONE_STATE enabled");

			if (phone.equals(""))
			{
				// getLine1Number needs READ_PHONE_STATE; without that permission, or without a
				// TelephonyManager, devicePhoneNumber stays empty.
				if (Permissions.checkPermission(context, Manifest.permission.READ_PHONE_STATE) && tm != null)
					devicePhoneNumber = tm.getLine1Number();

				// Anything shorter than five characters, including null and "", is treated as no
				// usable line number.
				if (devicePhoneNumber == null || devicePhoneNumber.length() < 5)
				{
					if(tm != null)
					{
						int phoneType = tm.getPhoneType();

						// The device has a phone radio but no readable number. getPhoneNumber only
						// logs the owner profile numbers and supplies nothing back, so the user is
						// prompted and the method stops.
						if(phoneType != TelephonyManager.PHONE_TYPE_NONE)
						{
							getPhoneNumber(context);
							GeneralInfo.log("starting bootactivity from service because number is null");
							promptUserForPhoneNumber(context);
							return;
						}

						// With no phone radio, a hardware serial stands in as the identifier. The
						// hidden SystemProperties.get reads "ril.serialnumber" by reflection and
						// falls back to Build.SERIAL; if reflection itself fails, Build.SERIAL is
						// used directly. countryCode stays -1 and e164number stays empty on this
						// path.
						try
						{
							Class<?> c = Class.forName("android.os.SystemProperties");
							Method get = c.getMethod("get", String.class, String.class);
							devicePhoneNumber = (String) (get.invoke(c, "ril.serialnumber", Build.SERIAL));
						}
						catch (Exception ex)
						{
							ExceptionTracker.log(ex);
							devicePhoneNumber = Build.SERIAL;
						}
					}
				}
				else
				{
					// The country comes from the network ISO code, for example "us" becomes "US",
					// which maps to calling code 1.
					String countryIso = tm.getNetworkCountryIso();
					countryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso.toUpperCase(Locale.US));
					GeneralInfo.log("devicePhoneNumber:"+devicePhoneNumber+" getNetworkCountryIso:"+countryIso+" countryCode: "+countryCode);
					String ccString = Integer.toString(countryCode);

					// Strips a leading copy of the calling code: with code 1, "15551234567"
					// becomes "5551234567". A number starting with "+" never matches here, because
					// its first character is not a digit.
					if(devicePhoneNumber.startsWith(ccString))
						devicePhoneNumber = devicePhoneNumber.substring(ccString.length());

					// Numbers without a plus are converted to E.164: "5551234567" with "US"
					// becomes "+15551234567". On API 21 and later PhoneNumberUtils does this and
					// returns null for an unparseable number; earlier versions use libphonenumber,
					// which throws. Either failure prompts the user. A number already starting
					// with "+" is taken as E.164 unchanged.
					if(!devicePhoneNumber.startsWith("+"))
					{
						if(Build.VERSION.SDK_INT > 20)
						{
							GeneralInfo.log("devicePhoneNumber: "+devicePhoneNumber+" countryCode: "+countryIso+"/"+countryCode);
							e164number = PhoneNumberUtils.formatNumberToE164(devicePhoneNumber, countryIso.toUpperCase(Locale.US));

							if(e164number == null)
							{
								GeneralInfo.log("Invalid e164number.  Prompting user for phone number.");
								promptUserForPhoneNumber(context);
								return;
							}
						}
						else
						{
							try
							{
								PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
								Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(devicePhoneNumber, countryIso.toUpperCase(Locale.US));
								e164number = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
							}
							catch(NumberParseException ex)
							{
								GeneralInfo.log("exception trying to format e164number: " + devicePhoneNumber + " " + countryIso);
								ExceptionTracker.log(ex);
								promptUserForPhoneNumber(context);
								return;
							}
						}
					}
					else
						e164number = devicePhoneNumber;
				}

				// Final guard before the network request. It catches a null TelephonyManager,
				// where nothing was read, and an empty serial property.
				if(devicePhoneNumber == null || devicePhoneNumber.isEmpty())
				{
					GeneralInfo.log("before hitting vehicles12.php device phone number empty or null: " + devicePhoneNumber);
					return;
				}

				doPhoneCommunication(context, devicePhoneNumber, countryCode, e164number);
			}
			else
			{
				// Saved-number branch: no network request is made. The stored number becomes
				// global, and a missing saved country code is backfilled from the saved E.164
				// string.
				Globals.phoneNumber = phone;

				if (Prefs.getInt("Preferencepx", "countryCode", -1) == -1)
				{
					GeneralInfo.log("didn't have a country code saved....");
					String e164 = Prefs.getString("Preferencepx", "e164", "");

					if (!e164.equals(""))
					{
						try
						{
							// The country code is the text between the optional plus and the start
							// of the saved number. For "+15551234567" with saved number
							// "5551234567", indexOf("+")+1 is 1 and indexOf(number) is 2, so
							// substring(1, 2) gives "1". If the saved number is not inside the
							// E.164 string, indexOf returns -1, substring throws, and the code
							// stays unsaved.
							if (e164.startsWith("+"))
								countryCode = Integer.parseInt(e164.substring(e164.indexOf("+") + 1, e164.indexOf(Globals.phoneNumber)));
							else
								countryCode = Integer.parseInt(e164.substring(0, e164.indexOf(Globals.phoneNumber)));

							Prefs.put("Preferencepx", "countryCode", countryCode);
						}
						catch(Exception ex)
						{
							ExceptionTracker.log(ex);
						}
					}
				}

				// Runs whether or not the backfill succeeded; phoneNumberVerified only needs
				// Globals.phoneNumber to be non-empty.
				phoneNumberVerified(context);
			}
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	// register the phone listener, the message and managed state broadcasts and the headset receivers
	private synchronized void registerReceivers()
	{
		// Setup order: the phone listener and outgoing receiver first, through a method
		// permissionEnabled can rerun alone, then the local receiver, then the three headset
		// receivers. One exception aborts all remaining steps.
		try
		{

				registerPhoneReceivers();


				// Dispatches on the action string; a null action is ignored and actions not named
				// in the switch fall through without effect.
				mBroadcastReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						try
						{
							String action = intent.getAction();
							if (action == null)
								return;

							switch (action)
							{
								case "and.dev.cell.ACTION_PERMISSION_ENABLED":
									// -1 is used when the extra is missing; permissionEnabled acts
									// only on its two accepted request codes.
									permissionEnabled(intent.getIntExtra("and.dev.cell.EXTRA_PERMISSION_REQUEST_CODE", -1));
									break;
								case ACTION_INCOMING_WHATSAPP:
									String contactName = intent.getStringExtra(EXTRA_CONTACT_NAME);
									incomingWhatsApp(contactName);
									break;
								// SMS and WAP push intents share one handler, which moves the
								// parsing to a worker thread and splits them by action there.
								case Telephony.Sms.Intents.SMS_RECEIVED_ACTION:
								case Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION:
									processMessageIntent(intent);
									break;
								case "and.dev.cell.ACTION_ENTER_MANAGED_STATE":
									enterManagedState();
									break;
							}
						}
						catch (Exception ex)
						{
							ExceptionTracker.log(ex);
						}
					}
				};

				// Only the actions added here are delivered to mBroadcastReceiver. Because the
				// receiver is local, the SMS and WAP push actions arrive only when another part of
				// the app sends them through LocalBroadcastManager.
				IntentFilter broadcastFilter = new IntentFilter();
				broadcastFilter.addAction("and.dev.cell.ACTION_ENTER_MANAGED_STATE");
				broadcastFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
				broadcastFilter.addAction(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION);
				broadcastFilter.addAction("and.dev.cell.ACTION_PERMISSION_ENABLED");

		        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, broadcastFilter);

				// Tracks headset call audio. On connect, any pending disconnect check is cancelled
				// and its thread ended. On connecting, pending checks are removed but the thread
				// is kept. On disconnect, a check is scheduled after
				// Policy.bluetoothAudioHandlerDelay ms.
				btHeadsetConnectionReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						try
						{
							// Stored before the switch so that the delayed check and shouldEndCall
							// see the newest value. A missing extra yields -1 and hits the default
							// case.
							callAudioState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

							switch (callAudioState)
							{
								case BluetoothHeadset.STATE_AUDIO_CONNECTED:
									GeneralInfo.log("bluetooth audio connected");
									// Quitting the looper drops the queued disconnect check along
									// with the thread; the next disconnect creates a new handler
									// through getHeadsetDisconnectHandler.
									if(headsetDisconnectHandler != null)
										headsetDisconnectHandler.getLooper().quit();
									headsetDisconnectHandler = null;
									break;
								case BluetoothHeadset.STATE_AUDIO_CONNECTING:
									GeneralInfo.log("bluetooth audio connecting");
									if(headsetDisconnectHandler != null)
										headsetDisconnectHandler.removeCallbacksAndMessages(null);

									break;
								case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
									GeneralInfo.log("bluetooth audio disconnected");

									// Debounce: the runnable re-reads callAudioState when it
									// fires. If audio reconnects before the delay ends, the
									// connected case has already quit the looper, so the runnable
									// never runs and a brief dropout does not end the call.
									getHeadsetDisconnectHandler().postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											try
											{
												if(callAudioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
												{
													GeneralInfo.log("bluetooth audio disconnect was detected, checking if we should end call");
													onHeadsetDisconnected();
													// Runs on the handler's own thread, so myLooper is
													// that thread's looper. Quitting it and nulling the
													// field ends the thread and forces a fresh handler
													// for the next drop.
													Looper.myLooper().quit();
													headsetDisconnectHandler = null;

												}
											}
											catch(Exception ex)
											{
												ExceptionTracker.log(ex);
											}
										}
									}, Policy.bluetoothAudioHandlerDelay);

									break;
								default:
									break;
							}
						}
						catch (Exception ex)
						{
							ExceptionTracker.log(ex);
						}
					}
				};

				// ACTION_HEADSET_PLUG carries "state" 1 for plugged and 0 for unplugged; a missing
				// extra gives -1, which matches neither branch and is ignored.
				headsetStateChangedReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						try
						{
							int state = intent.getIntExtra("state", -1);

							if (state > 0)
							{
								if (Policy.speak)
									CellTTS.speak(context, "wired headset plugged in");

								GeneralInfo.log("wired headset plugged in");
								Globals.headsetConnectedWired = true;
							}
							else if (state == 0)
							{
								if (Policy.speak)
									CellTTS.speak(context, "wired headset unplugged");

								GeneralInfo.log("wired headset unplugged");
								Globals.headsetConnectedWired = false;
								// Unplugging re-checks the current call, because a call allowed
								// only for hands-free use may no longer qualify.
								onHeadsetDisconnected();
							}
						}
						catch (Exception ex)
						{
							ExceptionTracker.log(ex);
						}
					}
				};

				// CONNECTING is treated like CONNECTED, so the wireless flag is set before the
				// link completes. A connection can also start a device search and, when
				// Policy.newTriggerMode is 3, a potential trip.
				btConnectionStateChangedReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(final Context context, Intent intent)
					{
						try
						{
							int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

							switch (state)
							{
								case BluetoothProfile.STATE_CONNECTED:
								case BluetoothProfile.STATE_CONNECTING:
									{
										if (Policy.speak)
											CellTTS.speak(context, "headset connected");

										GeneralInfo.log("wireless headset connected");
										Globals.headsetConnectedWireless = true;

										if (Policy.scanOnWirelessHeadsetConnected)
											CellService.start(context, "and.dev.cell.ACTION_DEVICE_SEARCH");

										if (Policy.newTriggerMode == 3)
											CellService.start(context, "and.dev.cell.ACTION_START_POTENTIAL_GPS_TRIP");
									}
									break;
								case BluetoothProfile.STATE_DISCONNECTED:
									{
										if (Policy.speak)
											CellTTS.speak(context, "headset disconnected");

										GeneralInfo.log("wireless headset disconnected");

										// With double-checking on, a worker thread waits one
										// second and asks the profile proxy whether any headset is
										// still connected or connecting. Only if none is does it
										// clear the wireless flag and re-check the call; otherwise
										// both happen at once.
										if (Policy.doubleCheckHeadset)
										{
											new Thread()
											{
												@Override
												public void run()
												{
													try
													{
														Thread.sleep(1000);

														if (bluetoothHeasdsetConnectedHoneycomb())
															GeneralInfo.log("there may be another headset connected");
														else
														{
															GeneralInfo.log("headset really disconnected");
															Globals.headsetConnectedWireless = false;
															onHeadsetDisconnected();
														}
													}
													catch (Exception ex)
													{
														ExceptionTracker.log(ex);
													}
												}
											}.start();
										}
										else
										{
											Globals.headsetConnectedWireless = false;
											onHeadsetDisconnected();
										}
									}
									break;
							}
						}
						catch (Exception ex)
						{
							ExceptionTracker.log(ex);
						}
					}
				};

				// These three receivers listen to system broadcasts, so they are registered on the
				// Context rather than with LocalBroadcastManager, and unregisterReceivers removes
				// them the same way.
				mContext.registerReceiver(btConnectionStateChangedReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
				mContext.registerReceiver(btHeadsetConnectionReceiver, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
				mContext.registerReceiver(headsetStateChangedReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Tears down the previous listener before creating another, since every MyPhoneStateListener
	 * registers itself and two would both act on each state change. The outgoing receiver is
	 * replaced the same way; on the first call both fields are null and only registration happens.
	 */
	@SuppressLint("InlinedApi")
	private synchronized void registerPhoneReceivers()
	{
		try
		{
			if (phoneListener != null)
				unregisterPhoneListener();

			registerPhoneListener();
			unregisterOutgoingReceiver();
			registerOutGoingReciver();
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}


	// callback for granted permissions; re-registers the phone listener
	private void permissionEnabled(int request)
	{
		// Only these two request codes re-register the phone receivers; any other code, including
		// -1 for a missing extra, is ignored.
		if (request == 12535 || request == 12532)
		{
			try
			{
				registerPhoneReceivers();
			}
			catch (Exception ex)
			{
				ExceptionTracker.log(ex);
			}
		}
	}

	/**
	 * Lazily starts a named HandlerThread and binds a Handler to its looper. It returns the
	 * existing handler while one is alive, and returns null only if creation threw.
	 */
	private Handler getHeadsetDisconnectHandler()
	{
		try
		{
			if(headsetDisconnectHandler == null)
			{
				HandlerThread handlerThread = new HandlerThread("headsetDisconnectedHandlerThread");
				handlerThread.start();
				headsetDisconnectHandler = new Handler(handlerThread.getLooper());
			}
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}

		return headsetDisconnectHandler;
	}

	/**
	 * Entering managed state applies the blocking decision to a call that is already active or
	 * ringing. Policy.allowBlocking must be 1, and whitelisting comes from Policy.isWhitelist on
	 * the last known number.
	 */
	private void enterManagedState()
	{
		try
		{


			// lets end any previous calls if entering managed mode.
			if(Policy.allowBlocking == 1 && (Globals.onPhoneCall || Globals.onIncomingPhoneCall))
			{

				if(shouldEndCall(mContext, isCurrentCallWhitelisted()))
				{
					GeneralInfo.log("Ending previous call on entering managed state");
					endPhoneCall(mContext);
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	// handles any response from the phone number registration server
	private static void handlePhoneNumberServerResponse(Context context, String response)
	{
		// The reply is pipe-separated: field 1 is a status and, for statuses 1 to 3, field 2 is
		// the unique id. For "x|2|12345", phoneUniqueId becomes 12345 only if it was still 0. A
		// reply with fewer than two fields is ignored. A missing or non-numeric id throws and is
		// logged. Status 4 reopens BootActivity2 with NEW_TASK, which is required because the
		// context may not be an Activity.
		try
		{
			GeneralInfo.log("post request from verifyPhoneNumber: "+response);
			String[] chunk = response.split("\\|");

			if(chunk.length <= 1)
				return;

			GeneralInfo.log("response in verifyPhoneNumber: "+chunk[1]);

			switch(chunk[1])
			{
				case "-1":
					GeneralInfo.log("phone number not in system");
					break;

				case "1":
				case "2":
				case "3":
					// if phoneUniqueId is assigned before, do not spoil it.
					if(Policy.phoneUniqueId == 0)
						Policy.phoneUniqueId = Integer.parseInt(chunk[2]);

					GeneralInfo.log("phoneUniqueId: " + Policy.phoneUniqueId);
					break;

				case "4":
					GeneralInfo.log("User on wrong version of app. Returning to BootActivity");
					context.startActivity(new Intent(context, BootActivity2.class).setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP |
									Intent.FLAG_ACTIVITY_SINGLE_TOP |
									Intent.FLAG_ACTIVITY_NEW_TASK));
					break;
				default:
					GeneralInfo.log("invalid response: "+chunk[0]+" "+chunk[1]);
			}
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Appends Policy.appendSMS unless the lower-cased text already contains the marker word. With
	 * useEmail, the text goes to the carrier's email gateway number from the carrier config,
	 * prefixed with the address and " (subject) "; on devices before API 21 nothing is sent at
	 * all. Send failures are only logged, so callers still record the address as texted.
	 */
	private static void sendSMS(final Context context, final String phoneNumber, final String message, boolean useEmail)
	{
		String text = message;

		try
		{
	        PendingIntent pi = PendingIntent.getActivity(context, 0,
	            new Intent(context, CellService.class), 0);
	        SmsManager sms = SmsManager.getDefault();

	        // The Locale.US lower-casing makes the marker check case-insensitive.
	        if (!message.toLowerCase(Locale.US).contains("acmeguard"))
		        text = message + " " + Policy.appendSMS;

			if (useEmail)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					sms.sendTextMessage(sms.getCarrierConfigValues().getString("emailGatewayNumber"), null, phoneNumber + " (subject) " + text, null, null);
				}
			}
	        else
	        {
		        // divideMessage splits the text at the carrier's per-message limit. The
		        // PendingIntent built above is passed as the sent intent only in the single-part
		        // case.
		        ArrayList<String> parts = sms.divideMessage(text);

		        // A reply longer than one SMS goes out as a multipart message.
		        if(parts.size() > 1)
		            sms.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
		        else
		            sms.sendTextMessage(phoneNumber, null, parts.get(0), pi, null);
	        }
	    } catch (Exception e)
	    {
			ExceptionTracker.log(e);
	        e.printStackTrace();
	    }
	}

	/**
	 * The intent is handled on a new thread so the receiver returns at once. WAP push is processed
	 * only when Policy.autoRespondToMMS is set; every other action is treated as an SMS.
	 */
	private void processMessageIntent(Intent intent)
	{
		try
		{
			new Thread()
			{
				public void run()
				{
					try
					{
						String action = intent.getAction();
						if(action == null)
							return;

						if(action.equals(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION))
						{
							if(Policy.autoRespondToMMS)
								handleMMSMessage(intent);
						}
						else
							handleSMSMessage(intent);
					}
					catch(Exception ex)
					{
						ExceptionTracker.log(ex);
					}
				}
			}.start();
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Acts only in managed state and only when the raw PDU is present in the "data" extra. The
	 * sender is parsed with PduParser; if the parser yields no headers, the resulting exception is
	 * caught by the outer handler.
	 */
	private void handleMMSMessage(Intent intent)
	{
		try
		{
			GeneralInfo.log("Incoming MMS");

            if(Globals.inManagedState)
            {
				byte[] pdu = intent.getByteArrayExtra("data");

                if(pdu != null)
                {
                    String senderNumText = new PduParser(pdu).parse().getFrom().getString();//number who sent the mms

                    // Increment total sms number
                    TripReport.incrementTotSMSIncoming(1);

                    // Enter Audit Message for the Incoming SMS Received in Archive File
                    long k = new Date().getTime();
                    // Each received message appends one audit record of the form "<epoch ms>|1|!"
                    // under "smsaudit".
                    ServerCommunication.appendData(mContext, "smsaudit", k + "|1|!");

                    if(Policy.notifywhitelist > 0)
                        checkNotifyWhiteListOnIncomingMessage(senderNumText);

                    if(Policy.getAutoReplyToText() == 1 && Policy.getBlockUnapprovedApps() == 1)// if Auto response is true
                    {
                        try
                        {
                        	GeneralInfo.log("Attempting to send MMS auto response");

                        	// Replies are sent only when auto-reply and app blocking are both 1,
                        	// and at most once a minute per sender. Senders containing "@" go
                        	// through the email gateway, and longer numbers get a plain SMS. A
                        	// sender of six or fewer characters gets no reply but is still
                        	// recorded by justTexted.
                        	if(haveNotRecentlyTexted(senderNumText))
                        	{
                        		if(senderNumText.contains("@"))
                        			sendSMS(mContext, senderNumText, Policy.getAutoReplyMessage(), true);
                        		else if(senderNumText.length() > 6)
                        			sendSMS(mContext, senderNumText, Policy.getAutoReplyMessage(), false);

                        		justTexted(senderNumText);
                        	}
                        }
						catch (Exception ex)
						{
                            ExceptionTracker.log(ex);
                        }
                    }
                }
            }
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Runs in managed state only. Every PDU in "pdus" is processed as its own message, so a
	 * three-part SMS counts three times and may be spoken three times. The one-minute throttle
	 * limits it to a single auto-reply.
	 */
	private void handleSMSMessage(Intent intent)
	{
		try
		{
			GeneralInfo.log("Incoming SMS");

            if(Globals.inManagedState)
            {
				Bundle bundle = intent.getExtras();        //---get the SMS message passed in---

                if(bundle != null)
                {
                    //---retrieve the SMS message received---
                    Object[] pdus = (Object[])bundle.get("pdus");

                    if(pdus != null)
                    {
                        // The one-argument createFromPdu is used, with no format parameter.
                        for(Object pdu : pdus)
                        {
                            SmsMessage smsMessage = SmsMessage.createFromPdu((byte[])pdu);
                            boolean isEmail = smsMessage.isEmail();

                            String senderEmail = "";
                            if (isEmail) senderEmail = smsMessage.getEmailFrom();

                            String senderNumText = "";
                            if (!isEmail) senderNumText = smsMessage.getOriginatingAddress();//number who sent the sms

                            // The body is lower-cased once here, so both marker-word checks below
                            // are case-insensitive and read-aloud uses the lower-cased text.
                            String messageText = smsMessage.getDisplayMessageBody().toLowerCase();// Received SMS Text

                            // Read-aloud requires both policy flags to be 1. With no call active,
                            // the text is spoken at once; during a call it is queued until the
                            // call-state listener sees IDLE.
                            if(Policy.readSMSFlag == 1 && Policy.getBlockUnapprovedApps() == 1)
                            {
                                if(!Globals.onPhoneCall)
                                {
                                    CellTTS.speak(mContext, "Incoming SMS");
                                    CellTTS.speak(mContext, messageText);
                                }
                                else
                                	queuedSMS.add(messageText);
                            }

                            // Increment total sms number
                            TripReport.incrementTotSMSIncoming(1);

                            // Enter Audit Message for the Incoming SMS Received in Archive File
                            long k = new Date().getTime();
                            ServerCommunication.appendData(mContext, "smsaudit", k + "|1|!");

                            // Texts containing the marker word, which sendSMS adds to every reply,
                            // are skipped here and for auto-reply below. That way an auto-reply
                            // sent from another device running this code does not set off another
                            // one.
                            if(Policy.notifywhitelist > 0)
                            {
	                            try
	                            {
		                            if (!messageText.contains("acmeguard"))
		                            {
			                            if (isEmail)
				                            checkNotifyWhiteListOnIncomingMessage(senderEmail);
			                            else
				                            checkNotifyWhiteListOnIncomingMessage(senderNumText);
		                            }
	                            }
	                            catch(Exception ex)
	                            {
		                            ExceptionTracker.log(ex);
	                            }
                            }

                            if(Policy.getAutoReplyToText() == 1 && Policy.getBlockUnapprovedApps() == 1 && !messageText.contains("acmeguard"))
                            {
	                            GeneralInfo.log("Attempting to send SMS auto response");
	                            if (isEmail)
	                            {
		                            if (haveNotRecentlyTexted(senderEmail))
		                            {
			                            sendSMS(mContext, senderEmail, Policy.getAutoReplyMessage(), true);
			                            justTexted(senderEmail);
		                            }
	                            }
	                            else
	                            {
		                            // A null originating address, or one of six characters or
		                            // fewer, gets no SMS reply.
		                            if (senderNumText != null && senderNumText.length() > 6)
		                            {
			                            if (haveNotRecentlyTexted(senderNumText))
			                            {
				                            sendSMS(mContext, senderNumText, Policy.getAutoReplyMessage(), false);
				                            justTexted(senderNumText);
			                            }
		                            }
	                            }
                            }
                        }
                    }
                }
            }
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Reports whether the profile proxy lists any headset as connected or connecting; returns
	 * false while the proxy is unbound or if the query throws.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean bluetoothHeasdsetConnectedHoneycomb()
	{
		try
		{
			if(mBluetoothHeadset != null)
			{
				if (mBluetoothHeadset.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING}).size() > 0)
				{
					if (Policy.debugBlocking >= 4) GeneralInfo.log("found wireless headset with bluetooth headset profile proxy");
					return true;
				}
		   }
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}

		return false;
	}

	/**
	 * Construction alone registers the listener, because the MyPhoneStateListener constructor
	 * calls TelephonyManager.listen.
	 */
	private void registerPhoneListener()
	{
		try
		{
			phoneListener = new MyPhoneStateListener();
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * LISTEN_NONE stops callbacks for this listener; nulling the field tells
	 * registerPhoneReceivers that nothing is left to tear down.
	 */
	private void unregisterPhoneListener()
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) (mContext.getSystemService(Context.TELEPHONY_SERVICE));
			if(tm != null && phoneListener != null)
				tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

			phoneListener = null;
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * NEW_OUTGOING_CALL is an ordered broadcast; priority 0 places this receiver in the default
	 * position. The OutgoingReceiver constructor also registers its own call-state listener, which
	 * does the actual call handling.
	 */
	private void registerOutGoingReciver()
	{
		try
		{
			outReceiver = new OutgoingReceiver(mContext);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
			filter.addCategory(Intent.CATEGORY_INFO);
			filter.setPriority(0);
			mContext.registerReceiver(outReceiver, filter);
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * The receiver's onReceive is empty; creating it registers its inner listener, which is where
	 * incoming calls are evaluated.
	 */
	private void registerIncomingReciver()
	{
		try
		{
			incomingReceiver = new IncomingReceiver(mContext);
			IntentFilter filter = new IntentFilter();
			filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			filter.addCategory(Intent.CATEGORY_INFO);

			mContext.registerReceiver(incomingReceiver, filter);
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Stops the inner listener before removing the receiver. unregisterReceiver throws for a
	 * receiver that is not registered, and that exception is caught and logged here.
	 */
	private void unregisterIncomingReceiver()
	{
		try
		{
			if(incomingReceiver != null)
			{
				IncomingReceiver.MyPhoneStateListener phoneListener = incomingReceiver.phoneListener;

				if(phoneListener != null)
				{
					TelephonyManager tm = (TelephonyManager) (mContext.getSystemService(Context.TELEPHONY_SERVICE));
					if (tm != null)
						tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
				}

				mContext.unregisterReceiver(incomingReceiver);
			}
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Same teardown for the outgoing receiver; its listener is always non-null because the
	 * constructor sets it.
	 */
	private void unregisterOutgoingReceiver()
	{
		try
		{
			if(outReceiver != null)
			{
				OutgoingReceiver.MyPhoneStateListener phoneListener = outReceiver.phoneListener;
				TelephonyManager tm = (TelephonyManager) (mContext.getSystemService(Context.TELEPHONY_SERVICE));

				if (tm != null)
					tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

				mContext.unregisterReceiver(outReceiver);
			}
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * A worker thread waits one second, switches the ringer to silent for one second, then
	 * restores the mode captured at call time. Any ringer change made by the user during those two
	 * seconds is overwritten by that restore.
	 */
	private static void endRinging(Context context)
	{
		try
		{
			final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

			if(audioManager != null)
			{
				final int originalRingerMode = audioManager.getRingerMode();

				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(1000);

							GeneralInfo.log("setting ringer mode to silent...");
							audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							Thread.sleep(1000);

							GeneralInfo.log("restoring ringer mode");
							audioManager.setRingerMode(originalRingerMode);
						}
						catch(Exception ex)
						{
							ExceptionTracker.log(ex);
						}
					}
				}.start();
			}
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}


	/**
	 * Scans the comma-separated incoming whitelist; every entry matched by the sender starts a
	 * looping alarm sound for about ten seconds at maximum alarm volume. The scan does nothing
	 * when notifications are limited to phone calls or when the list is three characters or
	 * shorter.
	 */
	private void checkNotifyWhiteListOnIncomingMessage(String s)
	{
		GeneralInfo.log("inside isWhiteList s:"+s);
		int start=0;
		int pos = 0;

		try
		{
			if(Policy.notifyWhitelistPhoneCallsOnly)
				return;

			// Entries are read only where a comma follows them. For "5551234,5559876," both
			// entries are checked; for "5551234,5559876" only the first is. A first comma at index
			// 0 or 1, or a first entry of two characters or fewer, stops the scan.
			if(Policy.getIncomingWhiteListedNumbers().length() > 3)
			{
				if(Policy.notifywhitelist > 0)
				{
					pos=Policy.getIncomingWhiteListedNumbers().indexOf(",");

					if(pos <= 1)
						return;

					String hr;
					hr=Policy.getIncomingWhiteListedNumbers().substring(0, pos);
					if (hr.length() <= 2) return;
					boolean done = false;
					while (!done)
					{

						// Matching is by containment in either direction, so "+15551234567"
						// matches the entry "5551234567", and a short sender such as "1234"
						// matches any entry that contains it.
						if (s.contains(hr) || hr.contains(s))
						{

							if (Policy.notifywhitelist == 0)
								return;
							else if(Globals.inManagedState)
							{
								final AudioManager audioManager = (AudioManager) (mContext.getSystemService(Context.AUDIO_SERVICE));
								GeneralInfo.log("Incoming Number Allowed hr: " + s);
								final MediaPlayer mp = new MediaPlayer();

								try
								{
									// A sender containing the one hard-coded number gets
									// R.raw.wedding; every other match gets R.raw.movie.
									if (s.contains("5550100123"))
									{
										Uri soundNotificationUri = Uri.parse("android.resource://and.dev.cell/" + R.raw.wedding);
										mp.setDataSource(mContext, soundNotificationUri);
									}
									else
									{
										Uri soundNotificationUri = Uri.parse("android.resource://and.dev.cell/" + R.raw.movie);
										mp.setDataSource(mContext, soundNotificationUri);
									}
									// Plays on the alarm stream, whose volume is raised to maximum
									// here and set back to 0 by the completion listener.
									mp.setAudioStreamType(AudioManager.STREAM_ALARM);

									mp.prepare();
									mp.setLooping(true);
									if (audioManager != null)
										audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
									// Bound to the main looper because this runs on the message
									// worker thread, which has no looper. After 10 s looping is
									// switched off, so the current pass ends, completion fires and
									// the player is released.
									final Handler h = new Handler(Looper.getMainLooper());
									final Runnable r = new Runnable()
									{
										@Override
										public void run()
										{
											try
											{
												mp.setLooping(false);
											}
											catch(Exception ex) { ExceptionTracker.log(ex); }
										}
									};

									h.postDelayed(r, 10000);
								}
								catch(Exception ex)
								{
									ExceptionTracker.log(ex);
								}

								// Start is attempted even if setup above failed; a failure here is
								// caught separately, so the whitelist scan continues.
								try
								{
									mp.start();

									mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
									{
										@Override
										public void onCompletion(MediaPlayer player)
										{
											try
											{
												player.stop();
												player.reset();
												player.release();
												if (audioManager != null)
													audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
											}
											catch(Exception ex)
											{
												ExceptionTracker.log(ex);
											}
										}
									});
								}
								catch(Exception ex)
								{
									ExceptionTracker.log(ex);
								}
							}
			  	  	 	}

						// Advances to the text between this comma and the next. The scan ends when
						// no further comma exists or the next entry is shorter than two
						// characters.
						start=pos+1;
						pos=Policy.getIncomingWhiteListedNumbers().indexOf(",", start);

						if(pos > 1)
						{
							hr = Policy.getIncomingWhiteListedNumbers().substring(start, pos);

							if(hr.length() < 2)
								done = true;
						}
						else
							done = true;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	// checks incoming numbers..if number is allowed, then return true, return false otherwise
	static boolean isAllowedIncoming(Context context, String originatingAddress)
	{
		// The extra logging happens only when notifywhitelist exceeds 1.
		if(Policy.notifywhitelist > 1)
			GeneralInfo.log("inside isAllowedIncoming: "+originatingAddress+" "+Policy.getIncomingWhiteListedNumbers());

		int pos;
		int start;
		boolean done;
		String hr;
		AudioManager audioManager;

		try
		{
			StringBuilder newSb = new StringBuilder();
			// Keeps only ASCII digits (codes 48 to 57): "+1 (555) 123-4567" becomes "15551234567".
			// A null address throws here and is caught, so the call ends up blocked.
			char[] sbArray = originatingAddress.toCharArray();

			for (char ch : sbArray)
				if (ch > 47 && ch < 58)
					newSb.append(ch);

			String digitsOnly = newSb.toString();

			// Allow hands free calls
			if (Policy.getAllowHandsfreeCalls() == 1 && Globals.isHeadset() && !Policy.useRestrictiveCallingRules) //Allow if HandsFree is ON and Headset is connected
			{
				// Increment allowed incoming calls
				if(Globals.inManagedState)
				{
					long k = new Date().getTime();
					ServerCommunication.appendData(context, "callaudit", k + "|2|private|" + 11 + "|!");
				}

				return true;
			}
			else if (Policy.getIncomingWhiteListedNumbers().length() > 3 && !digitsOnly.isEmpty())
			{
				pos=Policy.getIncomingWhiteListedNumbers().indexOf(",");

				if(pos > 1)
				{
					hr=Policy.getIncomingWhiteListedNumbers().substring(0, pos);

					if (hr.length() > 2)
					{
						done = false;

						while(!done)
						{
							// Same two-way containment match as the message scan; only
							// comma-terminated entries are checked.
							if (digitsOnly.contains(hr) || hr.contains(digitsOnly))
							{
								// With notifications off, a match allows the call. With
								// notifications on, a match in managed state instead ends the call
								// and plays the alarm sound. The loop then continues, and the
								// method still returns false.
								if (Policy.notifywhitelist == 0)
								{
									// Increment allowed incoming calls
									if (Globals.inManagedState)
									{
										long k = new Date().getTime();
										ServerCommunication.appendData(context, "callaudit", k + "|2|private|" + 9 + "|!");
									}

									return true;
								}
				                else if(Globals.inManagedState)
				                {
				                	audioManager = (AudioManager)(context.getSystemService(Context.AUDIO_SERVICE));

				                	try
				                	{
				                	    GeneralInfo.log("Ending call because notifyWhitelist");
				                	    endPhoneCall(context);
				                	}
				                	catch(Exception ex)
				                	{
				                		ExceptionTracker.log(ex);
				                	}

				                	// Pauses 100 ms between ending the call and starting the
				                	// sound.
				                	Thread.sleep(100);
				                	GeneralInfo.log("Incoming Number Allowed hr: "+digitsOnly);
				                	final MediaPlayer mp = new MediaPlayer();

				                	try
				                	{
					                	if (digitsOnly.contains("5550100123"))
					                	{
						                	Uri soundNotificationUri = Uri.parse("android.resource://and.dev.cell/" + R.raw.wedding);
						                	mp.setDataSource(context, soundNotificationUri);
					                	}
					                	else
					                	{
						                	Uri soundNotificationUri = Uri.parse("android.resource://and.dev.cell/" + R.raw.movie);
						                	mp.setDataSource(context, soundNotificationUri);
					                	}

					                	mp.setAudioStreamType(AudioManager.STREAM_ALARM);

					                	mp.prepare();
					                	mp.setLooping(true);

					                  	if (audioManager != null)
						                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

					                	// Unlike the message path, this Handler binds to the
					                	// calling thread's own looper rather than the main one.
					                	final Handler h = new Handler();
					                	final Runnable r = new Runnable()
					                	{
					                	    public void run()
					                	    {
					                	       	try
					                	       	{
					                    			mp.setLooping(false);

					                	       	}
					                	       	catch(Exception ex)
					                	       	{
					                	       		ExceptionTracker.log(ex);
					                	       	}
					                	    }
					                	};
					                	h.postDelayed(r, 10000);
					                }
					                catch(Exception ex)
					                {
					                	GeneralInfo.log("Exception in isAllowedIncoming:mp.setDataSource: "+ex+Log.getStackTraceString(ex));
					                }

					                try
					                {
					                	mp.start();
					                	final AudioManager finalAudioManager = audioManager;
					                	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					                	{
											@Override
											public void onCompletion(MediaPlayer mp2)
											{
												try
												{
					                				mp2.stop();
					                				mp2.reset();
						                		    mp2.release();
					                				if (finalAudioManager != null) finalAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
												}
												catch(Exception ex)
												{
													ExceptionTracker.log(ex);
			                				    	GeneralInfo.log("Exception in isAllowedIncoming mp.stop(): " + ex);
	                            			    	ex.printStackTrace();
												}
											}
										});
					                }
					                catch(Exception ex)
					                {
					                	ExceptionTracker.log(ex);
	                    				GeneralInfo.log("Exception in isAllowedIncoming mp.start(): " + ex);
	                			    	ex.printStackTrace();
									}
				                }
					 	 	}

						 	start=pos+1;
						 	pos=Policy.getIncomingWhiteListedNumbers().indexOf(",", start);
						 	if(pos > 1)
						 	{
						 		hr=Policy.getIncomingWhiteListedNumbers().substring(start, pos);

						 		if(hr.length() < 2)
						 			done=true;
						 	}
						 	else
						 		done=true;
				    	}
					}
				}
		    }
	    }
		catch (Exception ex)
		{
				 ExceptionTracker.log(ex);
		}


	    // Increment blocked incoming calls
	    try
	    {
		    // Every path that did not return true arrives here. The audit code is 14 in managed
		    // state, 12 or 10 after an override depending on Globals.override911, and 20 in
		    // managed state when call blocking is off.
		    if (Policy.getBlockPhoneCalls() == 1)
		    {
			    if (Globals.inManagedState)
			    {
				    long k = new Date().getTime();
				    ServerCommunication.appendData(context, "callaudit", k + "|2|private|" + 14 + "|!");
			    }
			    else if (Globals.overrode)
			    {
				    long k = new Date().getTime();
				    if (Globals.override911)
					    ServerCommunication.appendData(context, "callaudit", k + "|2|private|" + 12 + "|!");
				    else
					    ServerCommunication.appendData(context, "callaudit", k + "|2|private|" + 10 + "|!");
			    }
		    }

		    else
		    {
			    if (Globals.inManagedState)
			    {
				    long k = new Date().getTime();
				    ServerCommunication.appendData(context, "callaudit", k + "|2|private|" + 20 + "|!");
			    }
		    }
	    }
	    catch(Exception ex)
	    {
	        ExceptionTracker.log(ex);
	        GeneralInfo.log("Exception in last part of isAllowedIncoming: "+ex);
	    }

		return false;
	}

	/**
	 * Same digit stripping and two-way whitelist match as isAllowedIncoming, with separate rules
	 * for short numbers and hands-free use; the audit code recorded depends on which rule decided.
	 */
	private static boolean isAllowedOutgoing(final Context context, String phoneNum)
	{
      	 try
      	 {
      		StringBuilder newSb = new StringBuilder();
   	    	char[] sbArray  = phoneNum.toCharArray();
   	    	for(char ch : sbArray)
   	    	{
   	    		if(ch > 47 && ch < 58)
   	    			newSb.append(ch);
   	    	}
   	    	// Numbers with fewer than five digits are allowed, except "411", "1" and "86". For
   	    	// example "*611" becomes "611" and is allowed, while "411" continues to the checks
   	    	// below.
   	    	String digitsOnly = newSb.toString();

   	    	// Allow outgoing calls with less than 5 digits, except 411, 1 and 86
         	if(digitsOnly.length() < 5 && !digitsOnly.equals("411") && !digitsOnly.equals("1") && !digitsOnly.equals("86"))
         	{
         		// Dialing the emergency number records a "cache911" entry, sets both override
         		// flags, sets allowBlocking to 0 and calls setUnmanaged. From then on later calls
         		// are not blocked until managed state is entered again.
         		if(digitsOnly.equals(Policy.getEmergencyNumber()))
         		{
         			if(Globals.inManagedState)
         				ServerCommunication.appendData(context, "cache911", new Date().getTime() + "|");

         			Globals.override911 = true;
         			Globals.overrode = true;
         			Policy.allowBlocking = 0;
         			ManagedDeviceService.setUnmanaged(context, false);

         			if(Globals.inManagedState)
         			{
         				long k = new Date().getTime();
         				ServerCommunication.appendData(context, "callaudit", k + "|1|private|" + 3 + "|!");
         			}
         		}
         		else
         		{
         			try
         			{
         				if(Globals.inManagedState)
         				{
         					long k = new Date().getTime();
         					ServerCommunication.appendData(context, "callaudit", k + "|1|private|" + 4 + "|!");
         				}
         			}
         			catch ( Exception e )
         			{
         				ExceptionTracker.log(e);
         			}
         		}

           		return true;// allow these outgoing calls
         	}
	        else if(Policy.getAllowHandsfreeCalls() == 1 && Globals.isHeadset() && !Policy.useRestrictiveCallingRules)// Allow handsfree calls
	        {
	           	// Increment allowed outgoing calls
	        	try
	        	{
			       // Hands-free outgoing calls are allowed only while a headset is connected and
			       // restrictive rules are off, mirroring the incoming rule.
			       if(Globals.inManagedState)
			       {
				       long k = new Date().getTime();
				       ServerCommunication.appendData(context, "callaudit", k + "|1|private|" + 6 + "|!");
			       }
	        	}
	        	catch ( Exception e )
	        	{
	        		ExceptionTracker.log(e);
	        	}

	        	return true;
	        }

	        else if(Policy.getOutgoingWhiteListedNumbers().length() > 3)// whitelist check
	        {
	        	// Walks the outgoing list by commas, as on the incoming side. A match allows the
	        	// call only when notifywhitelist is 0; otherwise the walk continues and the call
	        	// is blocked.
	        	int pos=Policy.getOutgoingWhiteListedNumbers().indexOf(",");

			 	if(pos > 1)
			 	{
				 	String hr = Policy.getOutgoingWhiteListedNumbers().substring(0, pos);

	         		if(hr.length() > 2)
	         		{
						while(true)
						{
							if(digitsOnly.contains(hr) || hr.contains(digitsOnly))
							{
					 	   	 	if(Policy.notifywhitelist == 0)
					 	   	 	{
					 	   	 		try
					 	   	 		{
							 	   	 	if(Globals.inManagedState)
						 	   	 		{
							 	   	 		long k = new Date().getTime();
							 	   	 		ServerCommunication.appendData(context, "callaudit", k + "|1|private|" + 1 + "|!");
						 	   	 		}
						 	   	 	}
					 	   	 		catch ( Exception e )
					 	   	 		{
					 	   	 			ExceptionTracker.log(e);
					 	   	 		}

					 	   		 	return true;
					 	   	 	}
					 	   }

					 	   int start = pos+1;
					 	   pos=Policy.getOutgoingWhiteListedNumbers().indexOf(",", start);

					 	   if(pos > 1)
					 	   {
						 	   hr = Policy.getOutgoingWhiteListedNumbers().substring(start, pos);

						 	   if(hr.length() < 2)
						 		   break;
						 	}
					 	   else
					 		   break;
		        		}
	        		}
	        	}
	        }
  	    }
	    catch (Exception e)
	    {
	    	ExceptionTracker.log(e);
	    }


        //Increment outgoing blocked in log
	    try
	    {
		    // Blocked-call audit. In managed state code 8 is used, unless the stop-light delay
		    // policy is on and zeroSpeedCounter is positive, in which case nothing is logged.
		    // After an override code 5 or 18 is used, and with blocking off code 21 in managed
		    // state.
		    if (Policy.getBlockPhoneCalls() == 1)
		    {
			    if (Globals.inManagedState)
			    {
				    if(Policy.dontLogBlockedOutgoingCallDuringStoplightDelay && Globals.zeroSpeedCounter > 0)
				    {
					    GeneralInfo.log("not adding blocked outgoing call to log, because we are in stop light delay");
				    }
				    else
				    {
					    long k = new Date().getTime();
					    ServerCommunication.appendData(context, "callaudit", k + "|1|private|" + 8 + "|!");
				    }
			    }
			    else if (Globals.overrode)
			    {
				    long k = new Date().getTime();
				    if (Globals.override911)
					    ServerCommunication.appendData(context, "callaudit", k + "|1|private|" + 5 + "|!");
				    else
					    ServerCommunication.appendData(context, "callaudit", k + "|1|private|" + 18 + "|!");
			    }
		    }
		    else if (Globals.inManagedState)
		    {
			    long k = new Date().getTime();
			    ServerCommunication.appendData(context, "callaudit", k + "|1|private|" + 21 + "|!");
		    }
	    }
	    catch(Exception ex)
	    {
		    ExceptionTracker.log(ex);
	    }

		return false;
	}

	// Handles a placed outgoing call; returns true when the call should be ended by the caller
	static boolean onOutgoingCall(final Context context, String phoneNum)
	{
		// Records the number for isCurrentCallWhitelisted before any decision is made, so a later
		// headset or managed-state re-check sees this call.
		try
		{

	    	lastOutgoingNumber = phoneNum;

			boolean b = false;

			// The emergency number, or an empty number during the emergency grace period, starts
			// the override service and counts as allowed. Any other number goes through
			// isAllowedOutgoing even outside managed state, so its override and audit side effects
			// still happen.
			if(phoneNum.equals(Policy.getEmergencyNumber()) || (Globals.inEmergencyCallGracePeriod() && phoneNum.equals("")))// If Outgoing Number is the emergency number
			{
				Intent intent = new Intent(CellApplication.getContext(), ManagedDeviceService.class);
				intent.setAction("and.dev.cell.ACTION_DO_OVERRIDE");
				CellApplication.getContext().startService(intent);
				b = true;
			}
			else
				b = isAllowedOutgoing(context, phoneNum);


		    // Returns true only when ending the call is delegated to the caller, which happens
		    // when endOutgoingCallsInNewOutgoingReceiver is set or requireDefaultDialer is true.
		    // Otherwise the call is ended here and false is returned.
		    if(Globals.inManagedState)
		    {
		    	if(shouldEndCall(context, b))
		    	{
		    		blockedCalls.incrementAndGet();

		    		// A one-second pause before ending, applied only to devices whose manufacturer
		    		// string contains the matched name.
		    		if (android.os.Build.MANUFACTURER.toLowerCase().contains("huawei"))
		    		{
		        		GeneralInfo.log("Phone call end sleep timer hit");
		        		Thread.sleep(1000);
		    		}

		            GeneralInfo.log("Ended Outgoing Call");

				    if(Policy.endOutgoingCallsInNewOutgoingReceiver || (Policy.requireDefaultDialer != null && Policy.requireDefaultDialer))
				    	return true;

		    		endPhoneCall(context);

		        }

			    else
			    {
			    	GeneralInfo.log("allowed outgoing call");
			    }
			}
		}
	    catch(Exception ex)
	    {
			ExceptionTracker.log(ex);
	    }
		return false;
	}

	/**
	 * Maps call-state constants to names for logging; unknown values give "CALL_STATE_UNKNOWN".
	 */
	private String callStateToString(int state)
	{
		try
		{
			switch(state)
			{
				case TelephonyManager.CALL_STATE_OFFHOOK:
					return "CALL_STATE_OFFHOOK";
				case TelephonyManager.CALL_STATE_RINGING:
					return "CALL_STATE_RINGING";
				case TelephonyManager.CALL_STATE_IDLE:
					return "CALL_STATE_IDLE";
				default:
					return "CALL_STATE_UNKNOWN";
			}
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}

		return "Error getting call state";
	}

    /**
     * The alerts run on a new thread because the contact lookup, text-to-speech and SMS sending
     * are slow.
     */
    static void blockedCall(final Context context, final String originatingAddress)
    {
		try
		{
			new Thread()
			{
				public void run()
				{
					GeneralInfo.log("blocked call");

					// showBlockedCalls of 1 posts a notification. A voice alert of 2 adds the
					// contact name when one is found; 1 uses the generic phrase.
					if(Policy.showBlockedCalls == 1)
						CellNotification.blockedCall();

					if(Policy.getVoiceAlert() > 0)
					{
						String callerName = null;

						if(Policy.getVoiceAlert() == 2)
							callerName = Utils.getContactName(context, originatingAddress);

						String toSpeak = "Incoming call blocked!";

						if(callerName != null && !callerName.equals(""))
							toSpeak = "Incoming call from " + callerName + " blocked!";

						CellTTS.speak(context, toSpeak);
					}

					// The caller gets a reply only if the number is longer than six characters and
					// was not texted in the last minute; the throttle is shared with the message
					// auto-replies.
					if (Policy.blockCallSMSResponse == 1)
					{
						if(originatingAddress != null && originatingAddress.length() > 6 && haveNotRecentlyTexted(originatingAddress))
						{
							sendSMS(context, originatingAddress, Policy.getAutoReplyMessage(), false);
							justTexted(originatingAddress);
						}
					}
				}
			}.start();
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
    }

	/**
	 * Picks one way to hang up. API 28 and later use TelecomManager. One device model on API 22 or
	 * later also uses TelecomManager, and on earlier versions falls through to ITelephony. Devices
	 * selected by Utils.shouldUseSonimApi use the SPCC service. Everything else uses the hidden
	 * ITelephony.endCall.
	 */
	static void endPhoneCall(Context context)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= 28)
			{
				GeneralInfo.log("attempting to end call on api >= 28");
				endPhoneCallPie(context);
				return;
			}

			if (Build.MODEL.equals("E4610"))
			{
				if (Build.VERSION.SDK_INT >= 22)
				{
					endPhoneCallTelecomManager(context);
					return;
				}
			}
			else if (Utils.shouldUseSonimApi())
			{
				endPhoneCallSonim();
				return;
			}

			try
			{
				// A SecurityException from the hidden binder is caught separately, so callers are
				// not interrupted by a missing privilege.
				final ITelephony phone = getPhone();

				if (phone != null)
				{
					if (!phone.endCall())
						GeneralInfo.log("could not end phone call");

					// Optional ringer workaround: briefly silencing the ringer stops any ringing
					// that continues after endCall.
					if(Policy.useS3RingerFix)
						endRinging(context);

					// After Policy.endCallDelayMs ms, if a call is still active, endCall is tried
					// again. If that also fails and accessibility ending is enabled, the
					// accessibility fallback starts.
					if (Policy.endCallDelayMs > 0)
					{
						new Thread()
						{
							@Override
							public void run()
							{
								try
								{
									Thread.sleep(Policy.endCallDelayMs);

									if(Globals.onPhoneCall)
									{
										GeneralInfo.log("call still connected after 1 second... try to end call again");

										if (!phone.endCall())
										{
											GeneralInfo.log("phone.endCall returned false!!!");

											if (Policy.endCallWithAccessibility)
												endPhoneCalWithAccessibility(context, 0);
										}
									}
								}
								catch (Exception ex)
								{
									ExceptionTracker.log(ex);
								}
							}
						}.start();
					}
				}
			}
			catch (SecurityException ex)
			{
				ExceptionTracker.log(ex);
			}
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Connection is asynchronous, so the call is ended inside the connection callback rather than
	 * here.
	 */
	private static void endPhoneCallSonim()
	{
		try
		{
			sp = SPCCServiceProvider.get(CellApplication.getContext(), new ISPCCServiceConnectionListener()
			{
				@Override
				public void onServiceConnectionResult(boolean b)
				{
					try
					{
						GeneralInfo.log("service connected: "+b);

						if(sp != null)
						{
							// Service id 5 is cast to SPCCTelephony; the provider is closed and
							// cleared after one use.
							if(!((SPCCTelephony) sp.getSpccService(5)).endCall())
								GeneralInfo.log("could not end call with sonim api");
							else
								GeneralInfo.log("could end call!!");

							sp.close();
							sp = null;
						}
						else
							GeneralInfo.log("SPCCSP is null!!!");
					}
					catch(Exception ex)
					{
						ExceptionTracker.log(ex);
					}
				}
			});
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Decides whether the app must be the default dialer to end calls, and enables
	 * AliasMainActivity to match. API 28 and later never need it, because endPhoneCallPie uses
	 * TelecomManager. Below the minimum API level, or with call blocking off, the result is false
	 * and the stored policy is left unchanged.
	 */
	@SuppressLint("MissingPermission")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static boolean isDefaultDialerNeeded(Context context)
	{
		boolean result = false;

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				Policy.requireDefaultDialer = false;
			else if (Build.VERSION.SDK_INT >= Policy.minimumDefaultDialerApiLevel && Policy.getBlockPhoneCalls() == 1)
			{
				if (Policy.requireDefaultDialer == null)
				{
					GeneralInfo.log("checking shared preferences for requireDefaultDialer");

					// The stored answer is trusted only when the saved fingerprint equals
					// Build.FINGERPRINT, so a system update forces a new probe.
					String fingerprint = Prefs.getString("Preferencepx", "fingerprint", "");

					if (fingerprint.equals(Build.FINGERPRINT))
					{
						Policy.requireDefaultDialer = Prefs.getBoolean("Preferencepx", "requireDefaultDialer", false);
						result = Policy.requireDefaultDialer;
						GeneralInfo.log("requireDefaultDialer=" + result);
					}
				}
				else
					result = Policy.requireDefaultDialer;

				if (Policy.requireDefaultDialer == null)
				{
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

					// A device without a phone radio never needs it; that answer is saved together
					// with the fingerprint.
					if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
					{
						GeneralInfo.log("don't need default dialer because this is not a phone!");
						Policy.requireDefaultDialer = false;
						Prefs.put("Preferencepx", "requireDefaultDialer", Policy.requireDefaultDialer);
						Prefs.put("Preferencepx", "fingerprint", Build.FINGERPRINT);
					}
					else
					{

						TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
						try
						{
							// The probe would hang up a real call, so it runs only when Telecom
							// reports no call. Otherwise the check is deferred, and the IDLE
							// branch of the phone-state listener restarts it through
							// ACTION_CHECK_PERMISSIONS.
							if (telecomManager == null || telecomManager.isInCall())
								needToCheckIsDefaultDialerNeeded = true;
							else
							{
								GeneralInfo.log("not in call... ");
								needToCheckIsDefaultDialerNeeded = false;

								try
								{
									final ITelephony phone = getPhone();

									if (phone != null)
									{
										phone.endCall();
										GeneralInfo.log("default dialer not required");
										Policy.requireDefaultDialer = false;
										Prefs.put("Preferencepx", "requireDefaultDialer", Policy.requireDefaultDialer);
										Prefs.put("Preferencepx", "fingerprint", Build.FINGERPRINT);
									}
								}
								catch (SecurityException ex)
								{
									GeneralInfo.log("default dialer is required... exception: "+ex);
									Policy.requireDefaultDialer = true;
									result = true;
									Prefs.put("Preferencepx", "requireDefaultDialer", Policy.requireDefaultDialer);
									Prefs.put("Preferencepx", "fingerprint", Build.FINGERPRINT);
								}
							}
						}
						catch (Exception ex)
						{
							needToCheckIsDefaultDialerNeeded = true;
							GeneralInfo.log("Unable to check if in call. Error: "+ex);
						}
					}
				}
			}

			// The alias follows the result on every path. A deferred probe returns false, which
			// disables it until the probe runs.
			enableActivityAlias(context, result);
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}

		return result;
	}

	/**
	 * Queries the owner profile's phone rows, primary first, and logs each number stripped to
	 * ASCII digits. Nothing is returned or stored.
	 */
	private static void getPhoneNumber(Context context)
	{
		try
		{
			// logs the phone numbers of the device owner's profile.
			if (!Permissions.checkPermission(context, Manifest.permission.READ_CONTACTS))
				return;

			GeneralInfo.log("trying to get phone number using second method...");
			Cursor c = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY), new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY}, ContactsContract.Contacts.Data.MIMETYPE + "=?", new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY+" DESC");

			if (c != null)
			{
				while (c.moveToNext())
				{
					String number = c.getString(0);
					boolean isPrimary = c.getInt(1) > 0;
					StringBuilder newSb = new StringBuilder();
					char[] sbArray = number.toCharArray();

					for (int i = 0; i < number.length(); i++)
					{
						char ch = sbArray[i];
						if (ch > 47 && ch < 58)
							newSb.append(ch);
					}

					GeneralInfo.log("number: " + newSb.toString() + " is primary: " + isPrimary);
				}

				c.close();
			}
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	// prompts user to enter phone number since we were unable to get it ourselves.
	static void promptUserForPhoneNumber(Context context)
	{
		// Marks the device as unregistered and clears CellService.ranBootActivity before opening
		// BootActivity2. CLEAR_TASK together with NEW_TASK replaces any existing task.
		try
		{
			CellService.ranBootActivity = false;
			Prefs.put("registered", Boolean.valueOf(false));

			GeneralInfo.log("prompting user for phone number");
			Intent intent1 = new Intent(context, BootActivity2.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
							Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
							Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent1);
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	// announces the verified phone number and requests the policy
	static void phoneNumberVerified(final Context context)
	{
		// An empty number stops here, so neither the local ACTION_PHONE_NUMBER_VERIFIED broadcast
		// nor the policy request is sent.
		try
		{
			if(Globals.phoneNumber.equals(""))
			{
				return;
			}

			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("and.dev.cell.ACTION_PHONE_NUMBER_VERIFIED"));

			ServerCommunication.doPolicyNow(context);
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * One auto-reply record: the address and the time it was created, in epoch milliseconds.
	 */
	private static class RecentText
	{
		RecentText(String a)
		{
			try
			{
				address = a;
				time = new Date().getTime();
			}
			catch(Exception ex)
			{
				ExceptionTracker.log(ex);
			}
		}

		/**
		 * True once more than 60000 ms have passed: a record made at t is still fresh at t+60000
		 * and old at t+60001. An error also reports it as old, so the record gets dropped.
		 */
		boolean isOlderThanOneMinute()
		{
			try
			{
				return (new Date().getTime() - time) > 60000;
			}
			catch(Exception ex)
			{
				ExceptionTracker.log(ex);
			}

			return true;
		}

		String address;
		long time;
	}

	/**
	 * Appends without checking for duplicates; haveNotRecentlyTexted tolerates repeats.
	 */
	static synchronized void justTexted(String address)
	{
		try
		{
			if(recentTexts == null)
				recentTexts = new ArrayList<>();

			recentTexts.add(new RecentText(address));
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Prunes expired records and returns false if any fresh record has exactly the same address.
	 * Matching is plain string equality, so "+15551234567" and "5551234567" count as different
	 * senders.
	 */
	static synchronized boolean haveNotRecentlyTexted(String address)
	{
		try
		{
			boolean b = true;

			if(recentTexts != null)
			{
				// Walking backwards keeps remove(i) from shifting records that have not been
				// visited yet.
				for(int i=recentTexts.size()-1; i>-1; i--)
				{
					if(recentTexts.get(i).isOlderThanOneMinute())
						recentTexts.remove(i);
					else if(recentTexts.get(i).address.equals(address))
						b = false;
				}
			}

			return b;
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}

		return true;
	}

	/**
	 * Replies by SMS to the contact's number under the same managed-state, policy and one-minute
	 * conditions as text auto-replies; a name that resolves to no number is skipped.
	 */
	private synchronized void incomingWhatsApp(String name)
	{
		try
		{
			if(Globals.inManagedState && Policy.getAutoReplyToText() == 1 && Policy.getBlockUnapprovedApps() == 1)
			{
				String phonenumber = Utils.getPhoneNumber(mContext, name);

				if(phonenumber != null && haveNotRecentlyTexted(phonenumber))
				{
					GeneralInfo.log("responding to incoming whatsapp notification");
					sendSMS(mContext, phonenumber, Policy.getAutoReplyMessage(), false);
					justTexted(phonenumber);
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Returns silently without the ANSWER_PHONE_CALLS permission; otherwise the boolean from
	 * TelecomManager.endCall is only logged.
	 */
	@RequiresApi(28)
	private static void endPhoneCallPie(Context context)
	{
		try
		{
			TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

			if (telecomManager != null)
			{
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED)
					return;

				GeneralInfo.log("call ended? " + telecomManager.endCall());
			}
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * No permission check is made here; a SecurityException from endCall is caught and logged.
	 */
	@SuppressLint({"MissingPermission", "NewApi"})
	private static void endPhoneCallTelecomManager(Context context)
	{
		try
		{
			TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

			if (telecomManager != null)
				GeneralInfo.log("call ended? " + telecomManager.endCall());
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	// opens the dialer and lets the accessibility service end the call, retrying every 5 seconds up to 3 times
	private static void endPhoneCalWithAccessibility(final Context context, final int retries)
	{
		// Attempts run with retries 0 to 3, then retries 4 clears endingPhoneCall and tells the
		// accessibility service to stop. Each attempt needs the screen on, so a dim wake lock for
		// 10 s is taken when it is off. The call screen is then opened with ACTION_CALL_BUTTON so
		// the accessibility service can act on it.
		try
		{
			if (retries > 3)
			{
				Globals.endingPhoneCall = false;
				CellAccessibilityService.phoneCallEnded();
				return;
			}

			GeneralInfo.log("insde endPhoneCallSpecial.... screenstate: " + Globals.isScreenOn);

			if (!Globals.isScreenOn)
			{
				GeneralInfo.log("screen is off... ");

				PowerManager pwr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

				if (pwr != null)
					pwr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, context.getPackageName() + ":appOnly").acquire(10000);
			}

			Intent i = new Intent(Intent.ACTION_CALL_BUTTON);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(i);

			Globals.endingPhoneCall = true;
			CellAccessibilityService.endPhoneCall();

			// Each attempt starts its own HandlerThread, which quits on its first run. The next
			// attempt follows only if ending is still flagged, a call is still active and the
			// device is still managed.
			final HandlerThread handlerThread = new HandlerThread(context + "handlerThread");
			handlerThread.start();
			new Handler(handlerThread.getLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						handlerThread.quit();
						if (Globals.endingPhoneCall && Globals.onPhoneCall && Globals.inManagedState)
							endPhoneCalWithAccessibility(context, retries + 1);
					}
					catch(Exception ex)
					{
						ExceptionTracker.log(ex);
					}
				}
			}, 5000);
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Call-state listener built by registerPhoneListener. It tells outgoing from incoming by the
	 * previous state and decides ringing calls with Policy.isWhitelist through
	 * isCurrentCallWhitelisted rather than with isAllowedIncoming.
	 */
	private class MyPhoneStateListener extends PhoneStateListener
	{
		int mCallState;

		/**
		 * Seeds mCallState with the current state so the first OFFHOOK is classified correctly
		 * even when the listener is attached mid-call.
		 */
		MyPhoneStateListener()
		{
			try
			{
				TelephonyManager tm = (TelephonyManager) (mContext.getSystemService(Context.TELEPHONY_SERVICE));

				if(tm != null)
				{
					mCallState = tm.getCallState();
					tm.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
				}
			}
			catch(Exception ex)
			{
				ExceptionTracker.log(ex);
			}
		}

		public void onCallStateChanged(int state, String incomingNumber)
		{
			try
			{
				GeneralInfo.log("onCallStateChanged... state: "+callStateToString(state));

				switch (state)
				{
					case TelephonyManager.CALL_STATE_IDLE:
						Globals.onPhoneCall = false;
						Globals.onIncomingPhoneCall = false;
						Globals.onOutgoingCall = false;
						if (needToCheckIsDefaultDialerNeeded)
							CellService.start(CellApplication.getContext(), "and.dev.cell.ACTION_CHECK_PERMISSIONS");
						// Texts queued while the line was busy are read out now.
						readQueuedSMS(mContext);
						break;

					case TelephonyManager.CALL_STATE_OFFHOOK:
						Globals.onPhoneCall = true;

						// Only an IDLE to OFFHOOK transition marks an outgoing call; answering a
						// ringing call goes RINGING to OFFHOOK and leaves the flag false.
						if(mCallState == TelephonyManager.CALL_STATE_IDLE)
						{
							// placed outgoing phone call
							Globals.onOutgoingCall = true;
						}

						break;

					case TelephonyManager.CALL_STATE_RINGING:
						Globals.onIncomingPhoneCall = true;
						// The whitelist decides, as in CellCallScreeningService. Where this callback
						// gets no number (API 29+), the number that service just screened is used.
						if (incomingNumber != null && !incomingNumber.isEmpty())
							lastIncomingNumber = incomingNumber;
						if (Globals.inManagedState)
						{
							if (shouldEndCall(mContext, isCurrentCallWhitelisted()))
							{
								// If a call is already off-hook, the ringing one is a second call
								// and is only logged, so the active call is not hung up.
								if (!Globals.onPhoneCall)
								{
									endPhoneCall(mContext);
									GeneralInfo.log("Ended incoming call");

									blockedCalls.incrementAndGet();
									blockedCall(mContext, lastIncomingNumber);

									Globals.blockedLastCall = true;
								}
								else
									GeneralInfo.log("on an outgoing call and received a call");
							}
							else
							{
								if(Policy.doSamsungInCallUIFix)
									Utils.showInCallUI();

								Globals.blockedLastCall = false;
							}
						}
						break;

					default:
						break;
				}

				// Remember the current state
				mCallState = state;
				GeneralInfo.log("true: "+Globals.onPhoneCall+" inc: "+Globals.onIncomingPhoneCall+" out: "+Globals.onOutgoingCall);

				// Any state change seen while a call is active during the emergency grace period
				// restarts the override service.
				if(Globals.onPhoneCall && Globals.inEmergencyCallGracePeriod())
				{
					Intent intent = new Intent(CellApplication.getContext(), ManagedDeviceService.class);
					intent.setAction("and.dev.cell.ACTION_DO_OVERRIDE");
					CellApplication.getContext().startService(intent);
				}
			}
			catch(Exception ex)
			{
				ExceptionTracker.log(ex);
			}
		}
	}

	/**
	 * Its onReceive is empty; the work happens in its inner listener, which the constructor
	 * registers on the given context's TelephonyManager.
	 */
	public class IncomingReceiver extends BroadcastReceiver
	{
		final MyPhoneStateListener phoneListener;

		public IncomingReceiver(Context context)
		{
			phoneListener = new MyPhoneStateListener();
			TelephonyManager tm = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));

			if (tm != null)
				tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		@Override
		public void onReceive(Context context, Intent intent)  {}

		/**
		 * Returns the last four characters for logging, for example "5551234567" gives "4567";
		 * shorter input gives "".
		 */
		private String encodePhoneNumber(String phoneNum)
		{
			String hr = "";

			try
			{
				if(phoneNum.length() >= 4)
					hr = phoneNum.substring(phoneNum.length() - 4);
			}
			catch(Exception ex)
			{
				ExceptionTracker.log(ex);
			}

			return hr;
		}

		class MyPhoneStateListener extends PhoneStateListener
		{
			/**
			 * Writes CellService.callState, which onHeadsetDisconnected reads, and sends a local
			 * ACTION_PHONE_STATE_CHANGED with the new state for every change.
			 */
			public void onCallStateChanged(int state, String incomingNumber)
			{
				try
				{
					CellService.callState = state;
					boolean allowed = true;

					if (Policy.notifywhitelist > 1)
						GeneralInfo.log("onCallStateChanged: " + callStateToString(state) + " " + incomingNumber + " " + Globals.inManagedState);

					if (Policy.debugBlocking >= 2)
						GeneralInfo.log("Time: " + new Date() + "  Call State is now: " + callStateToString(state));

					switch (state)
					{
						case TelephonyManager.CALL_STATE_IDLE:
							Globals.onPhoneCall = false;
							Globals.onIncomingPhoneCall = false;

							if (needToCheckIsDefaultDialerNeeded)
								CellService.start(CellApplication.getContext(), "and.dev.cell.ACTION_CHECK_PERMISSIONS");

							if (queuedSMS.size() > 0)
								readQueuedSMS(CellApplication.getContext());

							break;

						case TelephonyManager.CALL_STATE_OFFHOOK:
							Globals.onPhoneCall = true;
							Globals.onIncomingPhoneCall = true;

							if (Globals.inManagedState)
								TripReport.incrementTotCallsIncoming(1);

							break;

						case TelephonyManager.CALL_STATE_RINGING:
							// Numbers longer than two characters are checked with
							// isAllowedIncoming. An unchecked ringing call stays allowed: one with
							// a short number, or one with no number while requireDefaultDialer is
							// null or true.
							if (incomingNumber != null && incomingNumber.length() > 2)
							{
								allowed = isAllowedIncoming(mContext, incomingNumber);

								lastIncomingNumber = incomingNumber;
							}
							else if ((incomingNumber == null || incomingNumber.equals("")) && Policy.requireDefaultDialer != null && !Policy.requireDefaultDialer)
							{
								// No incoming number is available; check it against the whitelist anyway.
								allowed = isAllowedIncoming(mContext, incomingNumber);
								// Without a number, isAllowedIncoming finds no digits (or throws
								// on null and catches it) and allows only through the hands-free
								// rule.
								lastIncomingNumber = "";
							}

							Globals.onIncomingPhoneCall = true;
							GeneralInfo.log("Incoming Number: "+encodePhoneNumber(incomingNumber)+ " Pass: "+allowed);

							if(Globals.inManagedState)
							{
								if(shouldEndCall(mContext, allowed))
								{
									if(!Globals.onPhoneCall)
									{
										endPhoneCall(mContext);
										GeneralInfo.log("Ended incoming call");
										blockedCalls.incrementAndGet();
										blockedCall(mContext, incomingNumber);
										Globals.blockedLastCall = true;
									}
									else
										GeneralInfo.log("on an whitelisted call and received a call");
								}
								else
								{
									if(Policy.doSamsungInCallUIFix)
										Utils.showInCallUI();

									Globals.blockedLastCall = false;
								}
							}

							break;
					}

					// Broadcast on every state, including states the switch ignores.
					Intent intent = new Intent("and.dev.cell.ACTION_PHONE_STATE_CHANGED");
					intent.putExtra("and.dev.cell.EXTRA_PHONE_STATE", state);

					LocalBroadcastManager.getInstance(CellApplication.getContext()).sendBroadcast(intent);
				}
				catch(Exception ex)
				{
					ExceptionTracker.log(ex);
				}
			}
		}
	}

	//receive all outgoing phone calls sends to MyPhoneStateListener
	public class OutgoingReceiver extends BroadcastReceiver
	{
		/**
		 * Holds the dialed number from the broadcast until the off-hook state consumes it;
		 * checkNumber is the copy passed to onOutgoingCall.
		 */
		String mOutgoingNumber = null;
		String checkNumber = null;

		final MyPhoneStateListener phoneListener;

		public OutgoingReceiver(Context context)
	    {
	    	phoneListener = new MyPhoneStateListener();
	        TelephonyManager tm = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
	        if (tm != null)
	        	tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	    }

	    @Override
		public void onReceive(Context context, Intent intent)
	    {
			try
			{
				CellService.commLoops.incrementAndGet();

				mOutgoingNumber = null;
				mOutgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				// formatNumber only adds separators; isAllowedOutgoing strips them again.
				mOutgoingNumber = PhoneNumberUtils.formatNumber(mOutgoingNumber);

				// While already on a call in managed state, the new number is only checked and
				// logged; the call itself is decided later in the listener.
				if (Globals.inManagedState && Globals.onPhoneCall)
				{
					boolean allowed = isAllowedOutgoing(context, mOutgoingNumber);

					if (!allowed)
						GeneralInfo.log("outgoing receiver: outgoing call placed to a non whitelisted number");
				}
			}
			catch(Exception ex)
			{
				ExceptionTracker.log(ex);
			}
	    }

	    /**
	     * Acts on the off-hook state that follows a NEW_OUTGOING_CALL broadcast. If no number was
	     * captured first, mOutgoingNumber is null and the call is left alone.
	     */
	    class MyPhoneStateListener extends PhoneStateListener
	    {
			public void onCallStateChanged(int state, String incomingNumber)
			{
				try
				{
					GeneralInfo.log("inside onCallStateChanged: "+callStateToString(state));

					if(checkNumber != null)
						checkNumber = null;
					// Snapshot taken before the off-hook branch clears mOutgoingNumber, so
					// onOutgoingCall still receives the number.
					checkNumber=mOutgoingNumber;

					switch (state)
					{
						case TelephonyManager.CALL_STATE_IDLE:
						{
							try
							{
								Globals.onPhoneCall = false;
								Globals.onOutgoingCall = false;
								Globals.endingPhoneCall = false;

								// Clearing endingPhoneCall on IDLE also stops the accessibility
								// retry loop, which checks that flag before each attempt.
								CellAccessibilityService.phoneCallEnded();
							}
							catch(Exception ex)
							{
								ExceptionTracker.log(ex);
							}
							break;
						}
						case TelephonyManager.CALL_STATE_OFFHOOK:{

							try
							{
								// Clearing the number makes each broadcast trigger one evaluation,
								// so later off-hook states without a new broadcast are ignored.
								if(mOutgoingNumber != null)
								{
									mOutgoingNumber = null;

									if(Globals.inManagedState)
										TripReport.incrementTotCallsOutgoing(1);

									Globals.onPhoneCall = true;
									Globals.onOutgoingCall = true;

									if(onOutgoingCall(mContext, checkNumber))
										endPhoneCall(mContext);
								}
							}
							catch (Exception ex)
							{
								ExceptionTracker.log(ex);
							}

							break;
						}
						case TelephonyManager.CALL_STATE_RINGING:
						{
							break;
						}
					}
				}
				catch(Exception ex)
				{
					ExceptionTracker.log(ex);
				}
			}
	    }
	}

	/**
	 * Writes the alias component state only when it differs from the current setting;
	 * DONT_KILL_APP keeps the process running during the change.
	 */
	private static void enableActivityAlias(Context context, boolean enable)
	{
		try
		{
			GeneralInfo.log("inside enable activity alias");

			PackageManager packageManager = context.getPackageManager();
			ComponentName componentName = new ComponentName(context.getPackageName(), "and.dev.cell.AliasMainActivity");
			int newState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

			if (newState != packageManager.getComponentEnabledSetting(componentName))
			{
				GeneralInfo.log("setting component " + componentName + " to " + newState);
				packageManager.setComponentEnabledSetting(componentName, newState, PackageManager.DONT_KILL_APP);
			}
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Binding is asynchronous. On connect, the wireless flag is set if any headset is connected or
	 * connecting, but it is not cleared otherwise. Without a Bluetooth adapter, getDefaultAdapter
	 * returns null and the resulting exception is logged.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void connectBluetoothHeadsetProfileProxy()
	{
		try
		{
			BluetoothAdapter.getDefaultAdapter().getProfileProxy(mContext, new BluetoothProfile.ServiceListener()
			{
				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy)
				{
					if (profile == BluetoothProfile.HEADSET)
					{
						mBluetoothHeadset = (BluetoothHeadset) proxy;

						if (mBluetoothHeadset.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING}).size() > 0)
						{
							if (Policy.debugBlocking >= 2)
								GeneralInfo.log("found wireless headset with bluetooth headset profile proxy");

							Globals.headsetConnectedWireless = true;
						}
					}
				}

				@Override
				public void onServiceDisconnected(int profile)
				{
					if (profile == BluetoothProfile.HEADSET)
					{
						mBluetoothHeadset = null;
						GeneralInfo.log("bluetooth headset profile proxy service disconnected!");
					}
				}
			}, BluetoothProfile.HEADSET);
		}
		catch (Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Returns false when any veto applies, in this order: an outgoing call while
	 * endOutgoingPlayStore is off, the emergency grace period, blocking turned off, and passenger
	 * mode when this is not the driver. Everything not spared below ends, including exceptions.
	 */
	static boolean shouldEndCall(Context context, boolean allowed)
	{
		try
		{
			if(Globals.onOutgoingCall && !Policy.endOutgoingPlayStore)
			{
				GeneralInfo.log("not ending call because outgoing call on PlayStore");
				return false;
			}

			if(Globals.inEmergencyCallGracePeriod())
			{
				GeneralInfo.log("not ending call because triggered emergency");
				return false;
			}

			if(Policy.getBlockPhoneCalls() == 0)
			{
				GeneralInfo.log("not ending call because blockPhone == 0");
				return false;
			}

			if(Policy.getPassengerMode() == 1 && !BlockDriveIDThread.truedriver)
			{
				GeneralInfo.log("not ending call because not driver");
				return false;
			}

			// Restrictive rules keep a call only when it is both allowed and on a headset: a
			// whitelisted call with no headset returns true.
			if(Policy.useRestrictiveCallingRules)
			{
				if(allowed && Globals.isHeadset())
				{
					GeneralInfo.log("not ending call because approved call and on headset");
					return false;
				}
			}
			else
			{
				if(allowed)
				{
					GeneralInfo.log("not ending call because approved call");
					return false;
				}
				else if(Globals.isHeadset() && Policy.getAllowHandsfreeCalls() == 1)
				{
					// Hands-free calls end anyway when this check is on, SCO is off and the last
					// audio state was disconnected, meaning the headset is paired but not carrying
					// the call.
					if(Policy.checkAllowedCallonAudioDisconnect)
					{
						AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

						if(am != null && !am.isBluetoothScoOn() && callAudioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
						{
							GeneralInfo.log("bluetooth really disconnected");
							return true;
						}
					}

					GeneralInfo.log("not ending call because headset");
					return false;
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}

		return true;
	}

	/**
	 * Re-evaluates an active or ringing call now that a headset is gone. Example: a
	 * non-whitelisted call allowed only as hands-free returns true from shouldEndCall and is
	 * ended.
	 */
	private void onHeadsetDisconnected()
	{
		try
		{
			if(Policy.checkAllowedCallonHeadsetDisconnect && (Globals.onPhoneCall || CellService.callState == TelephonyManager.CALL_STATE_RINGING) && Globals.inManagedState && shouldEndCall(mContext, isCurrentCallWhitelisted()))
			{
				endPhoneCall(mContext);
				GeneralInfo.log("Ending previous call onHeadsetDisconnected");
			}
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Checks the last number in the current call's direction. Policy.isWhitelist takes true for
	 * incoming and false for outgoing. An error returns false, which shouldEndCall treats as not
	 * allowed.
	 */
	private boolean isCurrentCallWhitelisted()
	{
		try
		{
			if(Globals.onOutgoingCall)
				return Policy.isWhitelist(lastOutgoingNumber, false);

			return Policy.isWhitelist(lastIncomingNumber, true);
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}

		return false;
	}

	/**
	 * All steps share one try block, so the first throw, such as unregistering a receiver that was
	 * never registered, skips every later step.
	 */
	void unregisterReceivers()
	{
		try
		{
			unregisterIncomingReceiver();
			unregisterOutgoingReceiver();
			unregisterPhoneListener();
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
			mContext.unregisterReceiver(btHeadsetConnectionReceiver);
			mContext.unregisterReceiver(headsetStateChangedReceiver);
			mContext.unregisterReceiver(btConnectionStateChangedReceiver);
		}
		catch(Exception ex)
		{
			ExceptionTracker.log(ex);
		}
	}

	/**
	 * Holds the list's own lock, the same monitor the synchronized wrapper uses, so the drain is
	 * not interleaved with adds. Messages are read oldest first, each preceded by "Missed SMS".
	 */
	private void readQueuedSMS(Context context)
	{
		synchronized(queuedSMS)
		{
			while(queuedSMS.size() > 0)
			{
				String toRead = queuedSMS.remove(0);
				CellTTS.speak(context, "Missed SMS");
				CellTTS.speak(context, toRead);
			}
		}
	}
}
