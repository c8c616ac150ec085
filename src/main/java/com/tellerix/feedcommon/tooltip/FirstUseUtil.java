/*
 * Shows a first-use tooltip once per preference flag. getManager reads a boolean from private
 * SharedPreferences: if unset it returns a manager that, after the tooltip first appears, writes
 * the flag as true; otherwise it returns a shared no-op manager. Callers should check shouldShow
 * before show, because show on the no-op manager throws UnsupportedOperationException.
 */
package com.tellerix.feedcommon.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.tellerix.android.feedcommon.R;

/**
 * Utility methods for working with first use tooltip.
 *
 */
public final class FirstUseUtil {

	private FirstUseUtil() {
	}
	
	/**
	 * A missing key reads as false, so the first ever call gets the real manager; a later call
	 * after the flag was committed gets the empty one.
	 */
	public static FirstUseTooltipManager getManager(final Context context, final String prefsName, final String prefsKey, final int tipTextId) {
		final SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		return !preferences.getBoolean(prefsKey, false)
				? new FirstUseTooltipManagerImpl(prefsName, prefsKey, tipTextId)
				: EmptyTooltipManager.INSTANCE;
	}

	/**
	 * Does nothing when the activity has no view with the title bar id; the manager's shouldShow
	 * is not checked here.
	 */
	public static void showForTitleBar(final Activity context, final FirstUseTooltipManager manager) {
		final View titleBar = context.findViewById(R.id.title_bar);
		if (titleBar != null) {
			manager.show(titleBar);
		}
	}


	/**
	 * Keeps where to write the flag; mIsShown covers only this instance, so shouldShow turns false
	 * after its first successful show.
	 */
	private static class FirstUseTooltipManagerImpl implements FirstUseTooltipManager {

		private Tooltip mTooltip;
		private boolean mIsShown;
		private final String mSettingsName;
		private final String mSettingsKey;
		private final int mTextId;
		
		public FirstUseTooltipManagerImpl(final String settingsName, final String settingsKey, final int textId) {
			mSettingsName = settingsName;
			mSettingsKey = settingsKey;
			mTextId = textId;
		}
		
		@Override
		public boolean shouldShow() {
			return !mIsShown;
		}

		@Override
		public void show(final View view) {
			showFirstUseHint(view);
		}
		
		private void setFirstTimeIsShown(final Context context) {
			final SharedPreferences prefs = context.getSharedPreferences(mSettingsName, Context.MODE_PRIVATE);
			// commit writes synchronously, so a getManager call made afterwards already sees the
			// flag.
			prefs.edit().putBoolean(mSettingsKey, true).commit();
			mIsShown = true;
		}

		private void showFirstUseHint(final View anchor)  {
			// Zero width means the anchor is not laid out yet; the tooltip width derives from it,
			// so 0 * 0.85 would give a zero-wide popup.
			if (anchor.getWidth() > 0) {
				// Dismisses any tooltip this manager showed before replacing it with a new one.
				hide();
				mTooltip = new Tooltip();
				mTooltip.show(anchor, mTextId);

				setFirstTimeIsShown(anchor.getContext());
			} else {
				// not laid out yet, retry after layout
				anchor.post(new Runnable() {
					@Override
					public void run() {
						// Reruns the whole check on a later message-loop pass, posting again until
						// the anchor has a width.
						showFirstUseHint(anchor);
					}
				});
			}
		}

		@Override
		public void hide() {
			// Null until the first successful show, so an earlier hide does nothing.
			if (mTooltip != null) {
				mTooltip.hide();
			}
		}
	}

	/**
	 * Single stateless instance used once the flag is set; hide has nothing to dismiss.
	 */
	private static class EmptyTooltipManager implements FirstUseTooltipManager {

		private static final EmptyTooltipManager INSTANCE = new EmptyTooltipManager();

		@Override
		public boolean shouldShow() {
			return false;
		}

		@Override
		public void show(final View view) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void hide() {
		}
	}
}
