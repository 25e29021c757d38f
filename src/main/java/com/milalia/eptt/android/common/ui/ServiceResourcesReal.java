/*
 * Resolves the application name and the debug subject from string resources of the context given
 * to setContext, which must be called first. The subject format gets the app name as its argument.
 */
package com.milalia.eptt.android.common.ui;

import android.content.Context;

import com.milalia.eptt.android.service.AppInfoProvider;

public class ServiceResourcesReal implements AppInfoProvider {

	private Context ctx;

	public ServiceResourcesReal() {
	}

	@Override
	public void setContext(Context context) {
		this.ctx = context;
	}

	@Override
	public String getApplicationName() {
		return ctx.getString(ThemeResolver.resolvePrimary(UiResources.string.app_name));
	}

	@Override
	public String getDebugSubject() {
		return String.format(ctx.getString(ThemeResolver.resolvePrimary(UiResources.string.debug_subject)),
				ctx.getString(ThemeResolver.resolvePrimary(UiResources.string.app_name)));
	}
}
