package and.dev.cell;

import android.os.Bundle;

import androidx.annotation.Nullable;

public class InvisibleActivity extends CellActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GeneralInfo.log("Creating an Invisible Activity");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(Utils.isScreenOn(getApplicationContext()))
        {
            GeneralInfo.log("finishing InvisibleActivity");
            finish();
        }
    }

}
