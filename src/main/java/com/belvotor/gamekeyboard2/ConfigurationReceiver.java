/*
 * Lays out the buttons of PrivateService's running keyboard controller again when the device
 * configuration changes, passing the screen width measured at that moment and the controller's own
 * stored density. When no controller is running, it does nothing.
 */
package com.belvotor.gamekeyboard2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvotor.gamekeyboard.KeyboardController;
import com.belvotor.utility.CharKeyMapper;

final class ConfigurationReceiver extends BroadcastReceiver
{
	final PrivateService service;

	ConfigurationReceiver(PrivateService service)
	{
		super();
		this.service = service;
	}

	// the running controller is laid out again for the new screen width
	@Override
	public final void onReceive(Context ctx, Intent intent)
	{
		KeyboardController controller = service.keyboard;
		if (controller == null)
			return;
		if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction()))
		{
			// Only the width is measured again; density is reused from the controller.
			controller.layoutButtons(CharKeyMapper.getScreenWidth(ctx), controller.density);
		}
	}
}
