package com.sky.smarthome.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.PopupWindow;

import com.sky.smarthome.R;

public class PopupWindowUtil
{
    /**
     * Does nothing when the window is null or not showing.
     */
    public static void disPopup(PopupWindow paramPopupWindow)
    {
        if ((paramPopupWindow != null) && (paramPopupWindow.isShowing()))
        {
            paramPopupWindow.dismiss();
        }
    }

    /**
     * isShowing is checked now, but the dismiss runs later on the handler's thread.
     */
    public static void dismiss(Handler paramHandler, final PopupWindow paramPopupWindow)
    {
        if ((paramPopupWindow != null) && (paramPopupWindow.isShowing()) && (paramHandler != null))
        {
            paramHandler.post(new Runnable()
            {
                public void run()
                {
                    paramPopupWindow.dismiss();
                }
            });
        }
    }


    public static void initPopup(PopupWindow paramPopupWindow, Context paramContext)
    {
        // A background drawable is set so outside touches can dismiss the window along with
        // setOutsideTouchable.
        paramPopupWindow.setBackgroundDrawable(paramContext.getResources().getDrawable(R.drawable.photo_cancel_selector));
        paramPopupWindow.setOutsideTouchable(true);
        paramPopupWindow.setTouchable(true);
        paramPopupWindow.setFocusable(true);
    }


    public static void initPopup(PopupWindow paramPopupWindow, Drawable paramDrawable)
    {
        // A null drawable leaves the window's current background unchanged.
        if (paramDrawable != null)
        	paramPopupWindow.setBackgroundDrawable(paramDrawable);
        paramPopupWindow.setOutsideTouchable(true);
        paramPopupWindow.setAnimationStyle(R.style.repeat_week_item);
        paramPopupWindow.setTouchable(true);
        paramPopupWindow.setFocusable(true);
    }

    public static void initPopup(PopupWindow paramPopupWindow, Drawable paramDrawable, int paramInt)
    {
        if (paramDrawable != null)
        	paramPopupWindow.setBackgroundDrawable(paramDrawable);
        paramPopupWindow.setOutsideTouchable(true);
        // The animation style is applied only for 0; other values keep the window's current style.
        if (paramInt == 0)
        {
        	paramPopupWindow.setAnimationStyle(R.style.repeat_item);
        }
        paramPopupWindow.setTouchable(true);
        paramPopupWindow.setFocusable(true);
    }
}
