package and.dev.cell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public class HomeFragment extends CellFragment
{
    int mAvgPhoneScore;
    int mAvgDrivingScore;
    int mAvgPhoneTalkingScore;
    int mAvgAppUsageScore;
    int mAvgBrakingScore;
    int mAvgSpeedingScore;

    ScoreWidget mDriveScoreWidget;
    ScoreWidget mPhoneScoreWidget;

    Bar mPhoneTalkingScore;
    Bar mAppUsageScore;
    Bar mBrakingScore;
    Bar mSpeedingScore;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home2, container, false);

        mDriveScoreWidget = view.findViewById(R.id.driveScoreWidget);
        mPhoneScoreWidget = view.findViewById(R.id.phoneScoreWidget);

        mPhoneTalkingScore = view.findViewById(R.id.home_phone_talking_score);
        mAppUsageScore = view.findViewById(R.id.home_app_usage_score);
        mSpeedingScore = view.findViewById(R.id.home_speeding_score);
        mBrakingScore = view.findViewById(R.id.home_braking_score);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        update();
    }

    public HomeFragment()
    {
        // Required empty public constructor
    }

    public void update()
    {
        try
        {
            mDriveScoreWidget.animate(mAvgDrivingScore);
            mPhoneScoreWidget.animate(mAvgPhoneScore);

            mPhoneTalkingScore.animate(mAvgPhoneTalkingScore);
            mAppUsageScore.animate(mAvgAppUsageScore);

            mSpeedingScore.animate(mAvgSpeedingScore);
            mBrakingScore.animate(mAvgBrakingScore);
        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    public void setHomeScreenData(int scores_avg_phone, int scores_avg_tele, int scores_avg_call, int scores_avg_app, int scores_avg_speed, int scores_avg_brake)
    {
        GeneralInfo.log("phoneScore: " + scores_avg_phone + " drivingScore: " + scores_avg_tele + " phoneTalkingScore: " +
                scores_avg_call + " appUsageScore: " + scores_avg_app + " speedingScore: " + scores_avg_speed + " brakingScore: " + scores_avg_brake);

        mAvgPhoneScore = scores_avg_phone;
        mAvgDrivingScore = scores_avg_tele;
        mAvgPhoneTalkingScore = scores_avg_call;
        mAvgAppUsageScore = scores_avg_app;
        mAvgSpeedingScore = scores_avg_speed;
        mAvgBrakingScore = scores_avg_brake;
    }
}
