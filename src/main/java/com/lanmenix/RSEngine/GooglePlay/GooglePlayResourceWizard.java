package com.lanmenix.RSEngine.GooglePlay;

import com.lanmenix.RSEngine.ResourceWizardBase;

/**
 * Google Play's resources, fetched by the game's downloader service.
 */
public class GooglePlayResourceWizard extends ResourceWizardBase {

	private Class<?> mDownloaderServiceClass = null;

	public void init(Class<?> downloaderServiceClass) {
		mDownloaderServiceClass = downloaderServiceClass;
	}
}
