/*
 * Static helpers that dismiss a PopupWindow only while it is showing, either directly or through a
 * Handler, and that set background, touch, focus and animation on one.
 */
package com.sky.smarthome.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.PopupWindow;

import com.sky.smarthome.R;

public class PopupWindowUtil
{
    /**
     * A null or hidden window is ignored.
     */
    public static void disPopup(PopupWindow popupWindow)
    {
        if ((popupWindow != null) && (popupWindow.isShowing()))
        {
            popupWindow.dismiss();
        }
    }

    /**
     * isShowing is checked now but dismiss runs later on the handler's thread; nothing happens
     * when handler is null.
     */
    public static void dismiss(Handler handler, final PopupWindow popupWindow)
    {
        if ((popupWindow != null) && (popupWindow.isShowing()) && (handler != null))
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    popupWindow.dismiss();
                }
            });
        }
    }


    /**
     * The background is always the photo_cancel_selector drawable, and no animation style is set.
     */
    public static void initPopup(PopupWindow popupWindow, Context context)
    {
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.photo_cancel_selector));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
    }


    /**
     * A null drawable keeps the window's current background; the animation is always
     * repeat_week_item.
     */
    public static void initPopup(PopupWindow popupWindow, Drawable drawable)
    {
        if (drawable != null)
        	popupWindow.setBackgroundDrawable(drawable);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.repeat_week_item);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
    }

    /**
     * Only animationType 0 sets an animation style, repeat_item; any other value leaves the
     * window's current style.
     */
    public static void initPopup(PopupWindow popupWindow, Drawable drawable, int animationType)
    {
        if (drawable != null)
        	popupWindow.setBackgroundDrawable(drawable);
        popupWindow.setOutsideTouchable(true);
        if (animationType == 0)
        {
        	popupWindow.setAnimationStyle(R.style.repeat_item);
        }
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
    }
}
