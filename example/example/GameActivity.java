/*
 * Supplies the GooglePlayMainActivity base class with a fixed licence key and Facebook app id.
 * Both class getters return null, so it names no downloader service or alarm receiver, and
 * setupResources adds nothing.
 */
package example;

import com.lanmenix.RSEngine.GooglePlay.GooglePlayMainActivity;
import com.lanmenix.RSEngine.GooglePlay.GooglePlayResourceWizard;

/**
 * A game's activity: keys and classes only.
 */
public class GameActivity extends GooglePlayMainActivity {

    @Override
    public String getGPLicenceKey() {
        return "example-licence-key";
    }

    @Override
    public Class<?> getGameDownloaderServiceClass() {
        return null;
    }

    @Override
    public void setupResources(GooglePlayResourceWizard resourceWizard) {
    }

    @Override
    public Class<?> getGameNotificationAlarmReceiverClass() {
        return null;
    }

    @Override
    public String getFacebookAppId() {
        return "example-facebook-app";
    }
}
