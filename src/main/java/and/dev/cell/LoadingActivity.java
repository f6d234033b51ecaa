/*
 * Shows a loading screen while a policy request runs, then moves on to MainActivity once the
 * policy succeeds. onResume calls ServerCommunication.doPolicyNow. The receiver built in onCreate
 * listens for "and.dev.cell.ACTION_POLICY_DONE". A reply with no error extra starts MainActivity
 * two seconds later. A reply with an error shows a dialog whose retry button requests the policy
 * again. onPause drops pending work, unregisters the receiver and finishes, so the screen never
 * survives being left.
 */
package and.dev.cell;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LoadingActivity extends CellAppCompatActivity
{
	@Override
	protected void onPause()
	{
		super.onPause();
		//must get rid of everything in the queue so that when we change to another activity, the queue is removed
		finishActivityHandler.removeCallbacksAndMessages(null);

		// Pairs with the registration in onCreate. Because the activity finishes here, the next
		// launch registers a fresh receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPolicyDoneReceiver);
		finish();
	}

	/**
	 * Created in onCreate with no looper argument, so it posts to the main thread; onPause empties
	 * it.
	 */
	Handler finishActivityHandler;
	BroadcastReceiver mPolicyDoneReceiver;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		GeneralInfo.log("inside onCreate of LoadingActivity");
		try
		{
			setContentView(R.layout.activity_main_loading);
			if (Build.VERSION.SDK_INT >= 21)
			{
				try
				{
					Window window = getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					// these change the status bar and navigation bar colours
					window.setStatusBarColor(getResources().getColor(R.color.status_bar));
					window.setNavigationBarColor(getResources().getColor(R.color.navigationBar));
				}
				catch (Exception e)
				{
					ExceptionTracker.log(e);
				}
			}

			finishActivityHandler = new Handler();
			GeneralInfo.log("made new handler");

			mPolicyDoneReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					try
					{
						GeneralInfo.log("received something in policy done receiver in loadingActivity: " + intent);
						String error = intent.getStringExtra("and.dev.cell.EXTRA_POLICY_ERROR");
						// A missing EXTRA_POLICY_ERROR is the only success signal; any error text
						// takes the else branch.
						if (error == null)
						{
							// success!!
							finishActivityHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										GeneralInfo.log("starting Main Activity because all of our permissions are on");
										// Starts MainActivity in a new task and clears activities
										// above it, then closes this screen.
										startActivity(new Intent(LoadingActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
										finish();
									} catch (Exception e)
									{
										ExceptionTracker.log(e);
									}
								}
							}, 2000);
						}
						else
						{
							GeneralInfo.log("error: " + error);
							//alert the user that an error occurred and ask them to retry
							CustomAlertDialog AlertBox = new CustomAlertDialog(LoadingActivity.this);
							AlertBox.setMessage(error);
							// Retry only requests the policy again; its result comes back through
							// this same receiver.
							AlertBox.setPositiveButton(R.string.boot_activity_retry, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										ServerCommunication.doPolicyNow(getApplicationContext());
										dialog.cancel();
									} catch (Exception e)
									{
										ExceptionTracker.log(e);
									}
								}
							});
							Dialog dialog = AlertBox.create();
							dialog.show();
						}
					}
					catch (Exception e)
					{
						ExceptionTracker.log(e);
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(mPolicyDoneReceiver, new IntentFilter("and.dev.cell.ACTION_POLICY_DONE"));
		}
		catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			// Every resume requests the policy. The receiver is registered in onCreate, which runs
			// before onResume, so the reply is always caught.
			ServerCommunication.doPolicyNow(getApplicationContext());
		}
		catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
}
