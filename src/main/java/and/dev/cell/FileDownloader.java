/*
 * Downloads one S3 object key into a local file through TransferUtility, reusing a transfer of the
 * same key that is still in progress or waiting for network instead of starting a second one. A
 * Handler created on the service's UI thread acts as a shared timer. A reused transfer is
 * cancelled and restarted about 20 seconds later unless progress callbacks clear the pending
 * callbacks first. SocketTimeoutException or AmazonClientException errors schedule a retry with a
 * growing delay. Each restart is a new FileDownloader instance, and completion reaches the
 * OnCompleteListener from a background thread.
 */
package and.dev.cell;

import android.content.Context;
import android.os.Handler;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.List;

class FileDownloader
{
	/**
	 * ID of a reused transfer; it stays -1 for a fresh download. Both the stall timer and the
	 * error retry pass it to cancel.
	 */
	private int inProgressID = -1;
	/**
	 * Assigned later on the UI thread, so it may still be null when another thread first reads it;
	 * progress handling checks for that.
	 */
	private Handler inProgressTimeout;
	private TransferObserver observer = null;
	/**
	 * Retries happen while this is 0, 1, 2 or 3, so there are at most four retries, delayed 15,
	 * 30, 45 and 60 seconds.
	 */
	private int downloadAttempts = 0;
	private int maxDownloadAttempts = 3;
	
	FileDownloader(final Context context, final String src, final File dest, final OnCompleteListener listener)
	{
		try
		{
			if(CellService.service != null)
			{
				CellService.service.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						try {
							// A no-argument Handler binds to the current thread's looper, which is
							// why it is built inside runOnUiThread.
							inProgressTimeout = new Handler();
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}
					}				
				});
			}
			GeneralInfo.log("[fileDownloader] inside new fileDownloader");
			// The S3 client, with Amazon Cognito credentials
			AmazonS3Client s3Client = ServerCommunication.s3(context, "YOUR_IDENTITY_POOL_ID"); // Identity pool ID
			
			final TransferUtility transferUtility = TransferUtility.builder()
					.s3Client(s3Client)
					.context(context)
					.build();
			
			
			//Check to see if a previous transfer of this file was never finished
			List<TransferObserver> observers = transferUtility.getTransfersWithType(TransferType.ANY);
			boolean transferInProgress = false;
			if(observers.size() > 0)
				GeneralInfo.log("[fileDownloader] list of observers: ");
			for (TransferObserver observer : observers) 
			{
				GeneralInfo.log("[fileDownloader] \t" + observer);
				
				// Matches on key alone, not bucket, and only for states that may still finish.
				if (observer.getKey().equals(src) && (observer.getState() == TransferState.IN_PROGRESS || observer.getState() == TransferState.WAITING_FOR_NETWORK))
				{
					GeneralInfo.log("[fileDownloader] transfer in progress: " + observer.getBucket() + " " + observer.getState() );
					new Thread()
					{
						public void run()
						{
							try
							{
								// The 5 second sleep plus the 15 second postDelayed gives a
								// stalled reused transfer about 20 seconds before it is restarted.
								Thread.sleep(5000);
								
								//After 5 seconds, cancel and restart the transfer unless it makes progress within another 15 seconds
								inProgressTimeout.postDelayed(new Runnable()
										{
									@Override
									public void run()
									{
										try
										{
											GeneralInfo.log("cancelling in progress download");
											transferUtility.cancel(inProgressID);
											// The replacement instance repeats the whole lookup,
											// so it reuses nothing unless a matching transfer
											// still reports an active state.
											new FileDownloader(context, src, dest, listener);
										}
										catch(Exception e)
										{
											ExceptionTracker.log(e);
										}
									}
									
										}, 15000);
							}
							catch(Exception e)
							{
								ExceptionTracker.log(e);
							}
						}
					}.start();
					transferInProgress = true;
					this.observer = observer;
					// Set right after the timer thread starts, normally long before its callback
					// reads it.
					inProgressID = observer.getId();
					break;
				}
			}
			if(transferInProgress)
			{
				GeneralInfo.log("[fileDownloader] transfer already in progress!");
			}
			
			// Here observer is the field, because the loop variable is out of scope; without a
			// reusable transfer a new download into dest starts.
			if(!transferInProgress || observer == null)
				this.observer = transferUtility.download("apps.company.example", src, dest);	
			
			GeneralInfo.log("[fileDownloader] observer.getID: " + observer.getId());
			observer.setTransferListener(new TransferListener() 
			{
				@Override
				public void onStateChanged(final int theID, final TransferState state) 
				{					
					try
					{
						// Completion work runs on its own thread, so the listener's onComplete
						// never runs on the callback's thread.
						new Thread()
						{
							public void run()
							{
								try
								{
									GeneralInfo.log("[fileDownloader] onStateChanged: " + theID + " " + state);
									if (state == TransferState.COMPLETED) 
									{
										GeneralInfo.log("[fileDownloader] done downloding from s3... size of file: " + dest.length());
										{
											String list[] = context.fileList();
											for(String s : list)
												GeneralInfo.log("[fileDownloader] \t" + s);
										}
										// Detaching first stops any later COMPLETED callback from
										// calling onComplete a second time.
										observer.cleanTransferListener();
										if(listener != null)
											listener.onComplete();
									} 
									else 
									{
										GeneralInfo.log("[fileDownloader] download state: " + state);
									}									
								} 
								catch (Exception e) 
								{
									ExceptionTracker.log(e);
								}
							}
						}.start();
					} 
					catch (Exception e) 
					{
						ExceptionTracker.log(e);
					}
				}
				
				@Override
				public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) 
				{
					// For example, 512 of 2048 bytes gives 25; a zero total makes the float
					// division NaN, which the int cast turns into 0.
					int percentage = (int) (((float)bytesCurrent / (float)bytesTotal) * 100);
					
					try
					{
						GeneralInfo.log("[fileDownloader]  percentage downloaded: " + percentage);
						if(inProgressTimeout != null)
							inProgressTimeout.removeCallbacksAndMessages(null);
					} 
					catch (ArithmeticException e) 
					{
						GeneralInfo.log("[fileDownloader] error: " + e);
					}
				}
				
				@Override
				public void onError(final int theID, final Exception e) 
				{
					try {
						GeneralInfo.log("[fileDownloader] ERROR IN DOWNLOADER TRANSFERLISTENER: " + theID + " " + e);
						// Other exception types are only logged and get no retry.
						if(e instanceof SocketTimeoutException || e instanceof AmazonClientException)
						{
							if(downloadAttempts <= maxDownloadAttempts)
							{
								downloadAttempts++;
								GeneralInfo.log("trying to download again");
								inProgressTimeout.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											transferUtility.cancel(inProgressID);
											FileDownloader retry = new FileDownloader(context, src, dest, listener);
											// Carries the count into the new instance so the retry
											// cap holds across restarts.
											retry.downloadAttempts = downloadAttempts;
										}
										catch(Exception e)
										{
											ExceptionTracker.log(e);
										}
									}
								}, 15000 * downloadAttempts);
							}
						}
					} catch (Exception e2) {
						ExceptionTracker.log(e2);
					}
				}				
			});			
		}
		catch(Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	public interface OnCompleteListener
	{
		void onComplete();
	}
}
