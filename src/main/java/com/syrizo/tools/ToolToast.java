/*
 * Builds styled toasts from an inflated toast_layout: a frame background that is plain or tinted
 * with a per-type colour, an optional icon, and coloured condensed text. The normal, warning,
 * info, success and error overloads fill in defaults and all reach the eight-argument custom. That
 * method reuses one shared Toast, replaces its view and duration, and returns it without showing
 * it, so callers call show(). success and error also play a sound through ToolBeep, which is why
 * they take an Activity. showToast wraps plain system toasts, and doubleClickExit detects a second
 * press within two seconds.
 */
package com.syrizo.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrizo.wms.R;

public class ToolToast {

	// @formatter:off
	private static final int DEFAULT_TEXT_COLOR     = Color.parseColor("#FFFFFF");
	/**
	 * Per-type frame tints, applied with SRC_IN so only the frame's drawn pixels take the colour.
	 */
	private static final int ERROR_COLOR            = Color.parseColor("#FD4C5B");
	private static final int INFO_COLOR             = Color.parseColor("#3F51B5");
	private static final int SUCCESS_COLOR          = Color.parseColor("#388E3C");
	private static final int WARNING_COLOR          = Color.parseColor("#FFA900");

	/**
	 * Font family name passed to Typeface.create for the message text.
	 */
	private final static String TOAST_TYPEFACE = "sans-serif-condensed";

	// @formatter:on

	// +-----------------------------------------------------------------------+
	// +--- Main Method -------------------------------------------------------+
	// +-----------------------------------------------------------------------+

	private static Toast currentToast;

	/*
	 * ----------------------- normal
	 * ------------------------------------------------------------
	 */

	public static Toast normal(Context context, String message) {
		// withIcon is false, so the null icon is accepted and the icon view is hidden.
		return normal(context, message, Toast.LENGTH_SHORT, null, false);
	}

	public static Toast normal(Context context, String message, Drawable icon) {
		// Passing an icon turns withIcon on, so a null icon here makes custom throw.
		return normal(context, message, Toast.LENGTH_SHORT, icon, true);
	}

	public static Toast normal(Context context, String message, int duration) {
		return normal(context, message, duration, null, false);
	}

	public static Toast normal(Context context, String message, int duration, Drawable icon) {
		return normal(context, message, duration, icon, true);
	}

	public static Toast normal(Context context, String message, int duration, Drawable icon, boolean withIcon) {
		// The six-argument custom passes shouldTint false, so normal toasts keep the untinted
		// toast_frame.
		return custom(context, message, icon, DEFAULT_TEXT_COLOR, duration, withIcon);
	}

	/*
	 * ----------------------- warning
	 * ----------------------------------------------------------
	 */

	public static Toast warning(Context context, String message) {
		return warning(context, message, Toast.LENGTH_SHORT, true);
	}

	public static Toast warning(Context context, String message, int duration) {
		return warning(context, message, duration, true);
	}

	public static Toast warning(Context context, String message, int duration, boolean withIcon) {
		// The icon drawable is loaded even when withIcon is false and is then left unused.
		return custom(context, message, getDrawable(context, R.drawable.ic_error_outline_white_48dp), DEFAULT_TEXT_COLOR, WARNING_COLOR, duration, withIcon, true);
	}

	/*
	 * ----------------------- info
	 * ----------------------------------------------------------
	 */

	public static Toast info(Context context, String message) {
		return info(context, message, Toast.LENGTH_SHORT, true);
	}

	public static Toast info(Context context, String message, int duration) {
		return info(context, message, duration, true);
	}

	public static Toast info(Context context, String message, int duration, boolean withIcon) {
		return custom(context, message, getDrawable(context, R.drawable.ic_info_outline_white_48dp), DEFAULT_TEXT_COLOR, INFO_COLOR, duration, withIcon, true);
	}

	/*
	 * ----------------------- success
	 * ------------------------------------------------------
	 */

	public static Toast success(Activity activity, String message) {
		// success plays the success sound without vibration, before the toast is built, so the
		// sound is heard even if show() is never called.
		return success(activity, message, Toast.LENGTH_SHORT, true);
	}

	public static Toast success(Activity activity, String message, int duration) {
		return success(activity, message, duration, true);
	}

	public static Toast success(Activity activity, String message, int duration, boolean withIcon) {
		ToolBeep.play(activity, ToolBeep.AUDIO_SUCCESS, false);
		return custom(activity, message, getDrawable(activity, R.drawable.ic_check_white_48dp), DEFAULT_TEXT_COLOR, SUCCESS_COLOR, duration, withIcon, true);
	}

	/*
	 * ----------------------- error
	 * ------------------------------------------------------
	 */

	public static Toast error(Activity activity, String message) {
		// Errors default to LENGTH_LONG, while the other types default to LENGTH_SHORT.
		return error(activity, message, Toast.LENGTH_LONG, true);
	}

	public static Toast error(Activity activity, String message, int duration) {
		return error(activity, message, duration, true);
	}

	public static Toast error(Activity activity, String message, int duration, boolean withIcon) {
		// Plays the failure sound with vibration.
		ToolBeep.play(activity, ToolBeep.AUDIO_FAILURE, true);
		return custom(activity, message, getDrawable(activity, R.drawable.ic_clear_white_48dp), DEFAULT_TEXT_COLOR, ERROR_COLOR, duration, withIcon, true);
	}

	/*
	 * ----------------------- custom
	 * ----------------------------------------------------
	 */

	public static Toast custom(Context context, String message, Drawable icon, int textColor, int duration, boolean withIcon) {
		// The tint colour -1 is never read, because shouldTint is false.
		return custom(context, message, icon, textColor, -1, duration, withIcon, false);
	}

	public static Toast custom(Context context, String message, int iconRes, int textColor, int tintColor, int duration, boolean withIcon, boolean shouldTint) {
		return custom(context, message, getDrawable(context, iconRes), textColor, tintColor, duration, withIcon, shouldTint);
	}

	public static Toast custom(Context context, String message, Drawable icon, int textColor, int tintColor, int duration, boolean withIcon, boolean shouldTint) {
		View toastLayout;

		ImageView toastIcon;
		TextView toastTextView;
		Drawable drawableFrame;

		// One Toast is created lazily and reused, and each call overwrites its view and duration,
		// so a toast returned by an earlier call shows the newest content.
		if (currentToast == null) {
			currentToast = new Toast(context);
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// A fresh layout is inflated on every call with no parent; the icon and text views are
		// then looked up inside it.
		toastLayout = inflater.inflate(R.layout.toast_layout, null);
		toastIcon = toastLayout.findViewById(R.id.toast_icon);
		toastTextView = toastLayout.findViewById(R.id.toast_text);

		if (shouldTint) {
			// Tinted frame for the typed toasts, plain frame for custom calls that do not tint.
			drawableFrame = tint9PatchDrawableFrame(context, tintColor);
		} else {
			drawableFrame = getDrawable(context, R.drawable.toast_frame);
		}

		setBackground(toastLayout, drawableFrame);

		if (withIcon) {
			// An icon is mandatory when withIcon is true; a null icon is rejected here.
			if (icon == null) {
				throw new IllegalArgumentException("Avoid passing 'icon' as null if 'withIcon' is set to true");
			}
			// The icon is set as the ImageView's background, not its image source, so it is drawn
			// to the view's bounds.
			setBackground(toastIcon, icon);
		} else {
			// GONE rather than INVISIBLE, so the hidden icon takes no space.
			toastIcon.setVisibility(View.GONE);
		}

		toastTextView.setTextColor(textColor);
		toastTextView.setText(message);
		toastTextView.setTypeface(Typeface.create(TOAST_TYPEFACE, Typeface.NORMAL));

		currentToast.setView(toastLayout);
		currentToast.setDuration(duration);

		return currentToast;
	}

	// +------------------------------------------------------------------------------------+
	// +--- Utils ----------------------------------------------------------------------------+
	// +------------------------------------------------------------------------------------+

	/**
	 * Returns the toast frame 9-patch drawable tinted by color
	 * 
	 * @param context
	 *            app context
	 * @param color
	 *            color that the drawable will be tinted by
	 * @return 9-patch drawable tinted by color
	 */
	public static final Drawable tint9PatchDrawableFrame(Context context, int color) {
		// The cast expects toast_frame to resolve to a nine-patch drawable.
		NinePatchDrawable toastDrawable = (NinePatchDrawable) getDrawable(context, R.drawable.toast_frame);
		// SRC_IN keeps the frame's alpha shape and replaces its colour with the given one.
		toastDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		return toastDrawable;
	}

	/**
	 * Sets the background depending on the current SDK version
	 * 
	 * @param view
	 *            view to assign the background to
	 * @param drawable
	 *            drawable to be assigned as the background
	 */
	public static final void setBackground(View view, Drawable drawable) {
		// View.setBackground exists from API 16; older releases only have setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Returns the drawable depending on the current SDK version
	 * 
	 * @param context
	 *            app context
	 * @param drawableRes
	 *            drawable resource id
	 * @return drawable for the current SDK version
	 */
	public static final Drawable getDrawable(Context context, int drawableRes) {
		// Context.getDrawable exists from API 21; earlier releases load through Resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return context.getDrawable(drawableRes);
		} else {
			return context.getResources().getDrawable(drawableRes);
		}
	}

	// =========================================================================
	// 显示信息
	// =========================================================================

	public static void showToast(Context context, String msg, boolean isLong) {
		// Creates a new system toast on every call, unlike the cached mToast below.
		if (isLong) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A second shared toast, separate from currentToast, used only by the int-duration showToast
	 * overloads.
	 */
	private static Toast mToast;

	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getString(resId), duration);
	}

	public static void showToast(Context context, String msg, int duration) {
		// The first call creates the toast from this context; later calls update its text and
		// duration, so rapid calls replace the message instead of queueing new toasts.
		if (mToast == null) {
			mToast = Toast.makeText(context, msg, duration);
		} else {
			mToast.setText(msg);
			mToast.setDuration(duration);
		}
		mToast.show();
	}

	private static long mExitTime;

	public static boolean doubleClickExit() {
		// Returns true only within 2000 ms of the last false result. Example: a press at t=10000
		// stores 10000 and returns false; a press at 11500 gives 1500 ≤ 2000 and returns true, and
		// mExitTime is not updated on true.
		if (System.currentTimeMillis() - mExitTime > 2000) {
			mExitTime = System.currentTimeMillis();
			return false;
		} else {
			return true;
		}
	}
}
