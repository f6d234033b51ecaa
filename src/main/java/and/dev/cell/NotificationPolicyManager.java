/*
 * Manages the platform Do Not Disturb notification policy on behalf of subclasses, which supply
 * toggleDoNotDisturb and interruptionFilterChanged. On API 23 and up, a receiver registered in the
 * constructor watches interruption-filter and notification-policy broadcasts until dispose
 * unregisters it. Before overriding, updateDoNotDisturbPolicy snapshots the current filter and
 * policy into fields and the "donotdisturb" prefs. getNotificationPolicy builds the policy to
 * apply from Policy flags, and restorePolicy rebuilds the snapshot from those fields.
 * restoreNotificationPolicy reloads the snapshot from prefs and turns Do Not Disturb off again.
 * inAndroidAutoPolicy records whether the system policy currently equals the fixed one from
 * getAndroidAutoPolicy.
 */
package and.dev.cell;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class NotificationPolicyManager {
	NotificationManager mNotificationManager;
	Context mContext;
	/**
	 * Held by resetDoNotDisturb so that toggling off and clearing the saved filter happen as one
	 * step.
	 */
	final Object doNotDisturbLock= new Object();
    private BroadcastReceiver doNotDisturbReceiver;
    /**
     * Assigned outside this class; when it is null, resetDoNotDisturb clears the saved filter
     * immediately instead of queueing it.
     */
    ThreadPoolExecutor mDndThreadPoolExecutor;
    private boolean doNotDisturbToggledOn = false;
    /**
     * These snapshot fields stay null until updateDoNotDisturbPolicy or restoreNotificationPolicy
     * fills them; restorePolicy unboxes them.
     */
    private Integer savedInterruptionFilter = null;
    private Integer priorityCallSenders = null;
    private Integer priorityCategories = null;
    private Integer priorityMessageSenders = null;
    private Integer suppressedVisualEffects = null;
	/**
	 * Set and cleared by notificationPolicyChanged when a policy-changed broadcast arrives.
	 */
	boolean inAndroidAutoPolicy = false;

    /**
     * Stored in prefs as doNotDisturbType; restoreNotificationPolicy falls back to
     * TYPE_NOTIFICATION_POLICY when none was saved.
     */
    static final int TYPE_AUTO = -1;
    static final int TYPE_NOTIFICATION_POLICY = 0;
    static final int TYPE_CONDITION_POLICY = 1;
    
    
    Integer getSavedInterruptionFilter() {
        return savedInterruptionFilter;
    }

    void setSavedInterruptionFilter(Integer savedInterruptionFilter) {
        this.savedInterruptionFilter = savedInterruptionFilter;
    }
    
    protected abstract void interruptionFilterChanged(int interruptionFilter);
    
    public abstract void toggleDoNotDisturb(final boolean enable);

    boolean isDoNotDisturbToggledOn() {
        return doNotDisturbToggledOn;
    }

    /**
     * The field is updated before the prefs writes, so if persisting fails the in-memory flag
     * still changes. Saving both values lets restoreNotificationPolicy read them back later.
     */
    void setDoNotDisturbToggledOn(boolean doNotDisturbToggledOn, int doNotDisturbType) {
    	try {
    		this.doNotDisturbToggledOn = doNotDisturbToggledOn;
    		Prefs.put("donotdisturb", "doNotDisturbType", doNotDisturbType);
    		Prefs.put("donotdisturb", "doNotDisturbToggledOn", doNotDisturbToggledOn);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }	
    }

    /**
     * The receiver is registered here, so each instance must be disposed to unregister it.
     */
    NotificationPolicyManager(Context context) {
	    try {
		    mContext = context;
		    mNotificationManager = (NotificationManager) mContext
				                           .getSystemService(Context.NOTIFICATION_SERVICE);
		    registerNotificationReceiver();
	    } catch (Exception e) {
		    ExceptionTracker.log(e);
	    }
    }
    
    private void registerNotificationReceiver() {
	    try {
		    // Both broadcast actions exist only from API 23, so below that no receiver is
		    // registered.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			    IntentFilter filter = new IntentFilter();
			    filter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
			    filter.addAction(NotificationManager.ACTION_NOTIFICATION_POLICY_CHANGED);
			    doNotDisturbReceiver = new BroadcastReceiver() {
				    @TargetApi(Build.VERSION_CODES.M)
				    @Override
				    public void onReceive(Context context, Intent intent) {
					    try {
						    // Without notification policy access, broadcasts are ignored entirely.
						    if (mNotificationManager != null &&
								    mNotificationManager.isNotificationPolicyAccessGranted()) {
							    String action = intent.getAction();
							    if (action != null) {
								    switch (action) {
									    case NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED:
										    // A new thread is started per filter-changed
										    // broadcast, so the filter read and the subclass
										    // callback run off the receiver thread; the callback
										    // is skipped unless Policy.enforceDnd is set.
										    new Thread() {
											    @Override
											    public void run() {
												    try {
													    int interruptionFilter = mNotificationManager.getCurrentInterruptionFilter();
													    if (Policy.enforceDnd) {
														    interruptionFilterChanged(interruptionFilter);
													    }
													    GeneralInfo.log("ACTION_INTERRUPTION_FILTER_CHANGED... getCurrentInterruptionFilter: " + interruptionFilter);
												    } catch (Exception e) {
													    ExceptionTracker.log(e);
												    }
											    }
										    }.start();
										    break;
									    case NotificationManager.ACTION_NOTIFICATION_POLICY_CHANGED:
										    // Policy changes are handled inline on the receiver
										    // thread.
										    NotificationManager.Policy policy = mNotificationManager.getNotificationPolicy();
										    notificationPolicyChanged(policy);
										    break;
								    }
							    }
						    }
					    } catch (Exception e) {
						    ExceptionTracker.log(e);
					    }
				    }
			    };
			    mContext.registerReceiver(doNotDisturbReceiver, filter);
		    }
	    } catch (Exception e) {
		    ExceptionTracker.log(e);
	    }
    }
	
	private void notificationPolicyChanged(NotificationManager.Policy policy) {
		try {
			GeneralInfo.log("ACTION_NOTIFICATION_POLICY_CHANGED... " + policy);
			// getAndroidAutoPolicy returns null below API 24, so the comparison is only attempted
			// where a fixed policy exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// Both the exact policy match and the installed package are required; otherwise
				// the flag is cleared only if it was set, so the removal is logged once per
				// transition.
				if(policy.equals(getAndroidAutoPolicy()) && Utils.isPackageInstalled(mContext, "com.google.android.projection.gearhead")){
					GeneralInfo.log("Android auto policy has been set");
					inAndroidAutoPolicy = true;
				} else if(inAndroidAutoPolicy){
					GeneralInfo.log("Android auto policy removed");
					inAndroidAutoPolicy = false;
				}
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
    public void dispose() {
        try {
	        if (mContext != null && doNotDisturbReceiver != null) {
		        mContext.unregisterReceiver(doNotDisturbReceiver);
	        }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Builds the policy applied while Do Not Disturb is on: the categories come from
     * getPriorityCategories, sender settings are 0, and the suppressed-visual-effects value is a
     * fixed constant chosen by API level. On API 23 the three-argument form is used, without
     * visual effects. Returns null if construction throws.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    NotificationManager.Policy getNotificationPolicy() {
    	NotificationManager.Policy policy = null;
        try {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
		        policy = new NotificationManager.Policy(getPriorityCategories(), 0, 0, 444);
	        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        	policy = new NotificationManager.Policy(getPriorityCategories(), 0, 0, 2);
	        } else {
		        policy = new NotificationManager.Policy(getPriorityCategories(), 0, 0);
	        }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return policy;
    }

	@RequiresApi(api = Build.VERSION_CODES.M)
	private int getPriorityCategories(){
		int categories = 0;
    	try {
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
			    categories |=
					    NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA;

			    if (Policy.notifywhitelist > 0) {
				    categories |= NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS;
			    }
		    }
		    if (!Policy.manageOneTalk) {
			    categories |= NotificationManager.Policy.PRIORITY_CATEGORY_CALLS;
		    }
	    } catch (Exception e) {
		    ExceptionTracker.log(e);
	    }
    	
    	return categories;
	}
	
	@RequiresApi(api = Build.VERSION_CODES.M)
	NotificationManager.Policy getAndroidAutoPolicy() {
		NotificationManager.Policy policy = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				policy = new NotificationManager.Policy(232, 0, 0, 159);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				policy = new NotificationManager.Policy(40, 0, 0, 3);
			}
		} catch(Exception e) {
			ExceptionTracker.log(e);
		}
		return policy;
	}

    @RequiresApi(api = Build.VERSION_CODES.M)
    void updateDoNotDisturbPolicy(NotificationManager nm) {
        try {
	        setSavedInterruptionFilter(nm.getCurrentInterruptionFilter());
	        GeneralInfo.log("saving notification policy");
	        // there's no need to override the Android Auto policy
	        if(!nm.getNotificationPolicy().equals(getAndroidAutoPolicy())) {
		        priorityCallSenders = nm.getNotificationPolicy().priorityCallSenders;
		        priorityCategories = nm.getNotificationPolicy().priorityCategories;
		        priorityMessageSenders = nm.getNotificationPolicy().priorityMessageSenders;

		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			        // Only read by restorePolicy on API 24 and up, so it stays unset on older
			        // levels.
			        suppressedVisualEffects = nm.getNotificationPolicy().suppressedVisualEffects;
		        }

		        Prefs.put("donotdisturb", "savedInterruptionFilter", savedInterruptionFilter);
		        Prefs.put("donotdisturb", "priorityCallSenders", priorityCallSenders);
		        Prefs.put("donotdisturb", "priorityCategories", priorityCategories);
		        Prefs.put("donotdisturb", "priorityMessageSenders", priorityMessageSenders);
		        Prefs.put("donotdisturb", "suppressedVisualEffects", suppressedVisualEffects);
	        }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
    
    @RequiresApi(api = Build.VERSION_CODES.M)
    void restorePolicy() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	            mNotificationManager.setNotificationPolicy(new NotificationManager.Policy(
			            priorityCategories, priorityCallSenders, priorityMessageSenders, suppressedVisualEffects));
            } else {
	            mNotificationManager.setNotificationPolicy(new NotificationManager.Policy(
			            priorityCategories, priorityCallSenders, priorityMessageSenders));
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
    
    @RequiresApi(api = Build.VERSION_CODES.M)
    void restoreNotificationPolicy() {
        try {
            setDoNotDisturbToggledOn(Prefs.getBoolean("donotdisturb", "doNotDisturbToggledOn", false), Prefs.getInt("donotdisturb", "doNotDisturbType", TYPE_NOTIFICATION_POLICY));
            if(isDoNotDisturbToggledOn()) {
                savedInterruptionFilter = Prefs.getInt("donotdisturb", "savedInterruptionFilter", NotificationManager.INTERRUPTION_FILTER_NONE);
                priorityCallSenders = Prefs.getInt("donotdisturb", "priorityCallSenders", 0);
                priorityCategories = Prefs.getInt("donotdisturb", "priorityCategories", 0);
                priorityMessageSenders = Prefs.getInt("donotdisturb", "priorityMessageSenders", 0);
                suppressedVisualEffects = Prefs.getInt("donotdisturb", "suppressedVisualEffects", 0);
                resetDoNotDisturb();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

	@RequiresApi(api = Build.VERSION_CODES.M)
	void resetDoNotDisturb() {
		try {
			synchronized (doNotDisturbLock){
				if (isDoNotDisturbToggledOn()) {
					toggleDoNotDisturb(false);
				}
				if (mDndThreadPoolExecutor != null) {
					// Clearing the saved filter is queued after work already on the DND executor.
					// With no executor (ConditionPolicy works in place), it is cleared at once.
					mDndThreadPoolExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								setSavedInterruptionFilter(null);
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
						}
					});
				} else
					setSavedInterruptionFilter(null);
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	int getNotificationFilter (){
		return NotificationManager.INTERRUPTION_FILTER_PRIORITY;
	}
}
