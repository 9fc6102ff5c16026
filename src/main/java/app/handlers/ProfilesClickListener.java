/*
 * Click handler for one profile entry. Action 0 makes the profile current, then either closes the
 * screen, if the repository already has a full cache, or covers the screen with a loading overlay
 * and starts a refresh. Any other action opens a confirmation dialog, whose Excluir button hands
 * the deletion to ProfileDialogListener action 0. Cancelar has no listener and only closes the
 * dialog.
 */
package app.handlers;

import android.view.View;
import android.widget.FrameLayout;

import app.cache.CacheList;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.ui.ProfilesActivity;

import app.dismiss.DismissTask;

import app.util.ToastHelper;

public final class ProfilesClickListener implements View.OnClickListener {
	public final int action;
	public final ProfilesActivity activity;
	public final CacheList profile;
	public ProfilesClickListener(ProfilesActivity activity, CacheList profile, int action) {
		this.action = action;
		this.activity = activity;
		this.profile = profile;
	}
	@Override
	public final void onClick(View v) {
		switch (this.action) {
			case 0:
				PXTVApp.instance.repository.selectAccount(this.profile.index);
				if (PXTVApp.instance.repository.hasFullCache()) this.activity.finish();
				else {
					// Loading overlay with a message and a horizontal progress bar
					FrameLayout overlay = new FrameLayout(this.activity);
					// Alpha 0xEE makes the black background about 93% opaque.
					overlay.setBackgroundColor(0xEE000000);
					android.widget.TextView msg = ToastHelper.createText(this.activity, "Carregando lista...");
					msg.setGravity(android.view.Gravity.CENTER);
					android.widget.ProgressBar progressBar = new android.widget.ProgressBar(this.activity, null, android.R.attr.progressBarStyleHorizontal);
					// The bar is horizontal, with its scale running from 0 to 100.
					progressBar.setMax(100);
					android.widget.FrameLayout.LayoutParams msgLp = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, ToastHelper.dp(this.activity, 80));
					msgLp.gravity = android.view.Gravity.CENTER;
					// Both views are centred. The message's bottom margin and the bar's top margin
					// push them apart, so the text sits above the bar.
					msgLp.bottomMargin = ToastHelper.dp(this.activity, 50);
					overlay.addView(msg, msgLp);
					android.util.DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();
					// The bar width is the screen width minus dp(48), clamped between dp(180) and
					// dp(620). For example, if dp gives 96, 360 and 1240 on a 1920 px screen, then
					// 1824 is capped to 1240.
					int barW = Math.min(ToastHelper.dp(this.activity, 620), Math.max(ToastHelper.dp(this.activity, 180), dm.widthPixels - ToastHelper.dp(this.activity, 48)));
					android.widget.FrameLayout.LayoutParams pbLp = new android.widget.FrameLayout.LayoutParams(barW, ToastHelper.dp(this.activity, 16));
					pbLp.gravity = android.view.Gravity.CENTER;
					pbLp.topMargin = ToastHelper.dp(this.activity, 70);
					overlay.addView(progressBar, pbLp);
					this.activity.rootLayout.addView(overlay, new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
					// The bar, the message and the overlay are all handed to DismissTask mode 5,
					// which is the refresh callback.
					PXTVApp.instance.repository.refresh(false, new DismissTask(this.activity, progressBar, msg, overlay, 5));
				}break;
			default:
				new android.app.AlertDialog.Builder(this.activity)
					.setTitle("Excluir lista")
					.setMessage(("Excluir a lista " + this.profile.getDisplayName()) + "?")
					.setNegativeButton("Cancelar", null)
					.setPositiveButton("Excluir", new ProfileDialogListener(this.activity, this.profile, 0))
					.show();
		}
	}
}
