package and.dev.cell;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

class InputOverlay extends View
{
    private static InputOverlay inputOverlay;

    static void showInputOverlay(Context context, boolean show)
    {
        try
        {
            if (show)
            {
                if (inputOverlay == null)
                {
                    inputOverlay = new InputOverlay(context);
                    inputOverlay.show(true);
                }
            } else
            {
                if (inputOverlay != null)
                {
                    inputOverlay.show(false);
                }
            }
        } catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    private static void runOnUiThread(Runnable r)
    {
        try
        {
            new Handler(Looper.getMainLooper()).post(r);
        } catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    private synchronized void show(boolean bShow)
    {
        try
        {
            if (bShow)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            WindowManager wm = (WindowManager) InputOverlay.this.getContext().getSystemService(Context.WINDOW_SERVICE);

                            if (wm != null)
                            {
                                wm.addView(InputOverlay.inputOverlay, InputOverlay.this.getParams());
                            }
                        } catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            } else
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            WindowManager wm = (WindowManager) InputOverlay.this.getContext().getSystemService(Context.WINDOW_SERVICE);

                            if (wm != null)
                            {
                                wm.removeView(InputOverlay.inputOverlay);
                            }

                            inputOverlay = null;
                        } catch (Exception e)
                        {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            }
        } catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    public InputOverlay(Context context)
    {
        super(context);

        try
        {
            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    GeneralInfo.log("user touch input blocked!!");
                }
            });
        } catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    private WindowManager.LayoutParams getParams()
    {
        WindowManager.LayoutParams params = null;

        try
        {
            params = new WindowManager.LayoutParams(getInputLayer(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;

            params.alpha = 0.0f;
        } catch (Exception e)
        {
            ExceptionTracker.log(e);
        }

        return params;
    }

    private int getInputLayer()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

}
