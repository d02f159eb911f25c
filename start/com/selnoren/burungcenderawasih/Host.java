package com.selnoren.burungcenderawasih;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which runs the app but not Android's system: it tells the
 * media classes about the app's audio, creates the services that the app binds and starts, and
 * hands them their intents.
 */
public final class Host {
	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private static Application servicesApp;
	private static int startId;

	private Host() {
	}

	/**
	 * Every audio file plays for the given time. Asset files are told apart by their place in the
	 * resource package, so metadata can be told per asset.
	 */
	public static void tellMedia(int durationMillis) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	/** The metadata of an asset, by its metadata key. */
	public static void tellMetadata(String assetPath, int key, String value) throws IOException {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(assetPath);
		ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), key, value);
		afd.close();
	}

	/** The application's service of that class, created on first use as Android would. */
	@SuppressWarnings("unchecked")
	public static <S extends Service> S service(Class<S> serviceClass) {
		if (servicesApp != RuntimeEnvironment.getApplication()) {
			servicesApp = RuntimeEnvironment.getApplication();
			services.clear();
		}
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (S) service;
	}

	/** bindService for AudioService connects to the one the host runs. */
	public static AudioService bindAudioService() {
		AudioService service = service(AudioService.class);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		return service;
	}

	/** Runs what the main thread has queued and hands the started services their intents. */
	public static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			try {
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		} while (true);
	}

	/**
	 * Settles until the condition holds, while work off the main thread goes on, then once more
	 * for what that work was handing to the main thread; false after ten seconds.
	 */
	public static boolean waitFor(BooleanSupplier condition) {
		return waitFor(condition, 10000);
	}

	/** Settles for that long while work off the main thread goes on. */
	public static void settleFor(long millis) {
		waitFor(() -> false, millis);
	}

	private static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		boolean held;
		do {
			settle();
			held = condition.getAsBoolean();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (!held && System.currentTimeMillis() < end);
		settle();
		return held;
	}
}
