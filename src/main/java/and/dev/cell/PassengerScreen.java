package and.dev.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

/**
 * Shows the two passenger instruction pages inside the container passed to the constructor.
 */
public class PassengerScreen extends PassengerScreenBase{

	PassengerScreen(Context context, BlockingScreenViewBase ll) {
		super(context, ll);
	}

	/**
	 * shows the passenger and rear seat instruction pages, switched with next / back buttons
	 */
	@Override
	void displayStartPassengerDetectionMessage(){
		try {
			GeneralInfo.log("inside displayStartPassengerDetectionMessage");
			// Child 0 is the passenger seat page and child 1 the rear seat page; the next and back
			// handlers below rely on this order.
			final ViewAnimator viewAnimator = new ViewAnimator(mContext);
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing this as the parent with attachToRoot false sizes the page for this parent
			// without attaching it; the ViewAnimator adds it next.
			View passengerSeatBlockingView = inflater.inflate(R.layout.passenger_seat_blocking, this, false);
			View rearSeatBlockingView = inflater.inflate(R.layout.rear_seat_blocking, this, false);
			viewAnimator.addView(passengerSeatBlockingView);
			viewAnimator.addView(rearSeatBlockingView);
			ll.addView(viewAnimator, new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			viewAnimator.setDisplayedChild(0);
			final CheckBox checkBox1 = passengerSeatBlockingView.findViewById(R.id.passenger_instructions_checkbox);
			final CheckBox checkBox2 = rearSeatBlockingView.findViewById(R.id.passenger_instructions_checkbox);
			LinearLayout nextButton = passengerSeatBlockingView.findViewById(R.id.passenger_instructions_next);
			LinearLayout nextButton2 = rearSeatBlockingView.findViewById(R.id.passenger_instructions_next_2);
			final TextView backButton = passengerSeatBlockingView.findViewById(R.id.passenger_instructions_back_button);
			final TextView backButton2 = rearSeatBlockingView.findViewById(R.id.passenger_instructions_back_button_2);
			// The two pages share one checkbox state: ticking either one ticks the other.
			// setChecked only notifies when the state changes, so the two listeners stop after one
			// round.
			checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					checkBox2.setChecked(arg1);
				}
			});
			checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					checkBox1.setChecked(arg1);
				}
			});
			// Next on the passenger page slides to the rear seat page.
			nextButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Animation in = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
						Animation out = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_left);
						viewAnimator.setInAnimation(in);
						viewAnimator.setOutAnimation(out);
				        viewAnimator.showNext();
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
				}
			});
			// Next on the rear seat page ends the instructions. The animator is removed before the
			// next screen is shown.
			nextButton2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						GeneralInfo.log("trying to remove animator");
						ll.removeView(viewAnimator);
						// This reads 0 while the preferences are not yet loaded, so the diagnostic
						// prompt is shown in that case.
						int diagnosticMode = Prefs.getInt("diagnosticMode", "diagnosticMode", 0);
						if(diagnosticMode==0){
							displayDiagnosticPrompt();
						}else{
							startNewPassengerDetection();
						}
						// checkBox1 stands for both pages because the two boxes are kept in step.
						if(checkBox1.isChecked()){
							Prefs.put("passengerDetectionInstructions", "showInstructions", false);
						}
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
				}
			});
			// Back on the first page leaves the screen through the service instead of the
			// animator.
			backButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						BlockingScreenService.start(getContext(), "and.dev.cell.ACTION_BACK_BUTTON_PRESSED");
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
				}
			});
			// Back on the rear seat page returns to page 0, sliding the opposite way to next.
			backButton2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						Animation in = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
						Animation out = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
						viewAnimator.setInAnimation(in);
						viewAnimator.setOutAnimation(out);
				        viewAnimator.showPrevious();
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
				}
			});
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	
}
