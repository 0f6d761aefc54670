package ru.pribeto.meshok;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

/**
 * Sets up what the screens use before any of them starts: the preferences, the image loader
 * and the analytics library.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PrefUtils.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        YandexMetrica.activate(this,
                YandexMetricaConfig.newConfigBuilder(getString(R.string.metrica_api_key)).build());
    }
}
