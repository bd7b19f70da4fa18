// The host stand-in for a run by hand: Robolectric plays the device. It starts the backend stand-in (with
// stubs/backend/seed.json, or -Dseed=FILE), launches the LAUNCHER activity as Android would, follows the
// screens it opens, then prints the texts the screen it lands on shows and writes target/start-screen.png.
// Run it with: mvn -q test -Dtest=AppStart
package com.dordalio.roadsidestore;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * What a device does when the app's process starts: creates the content providers the manifest
     * declares (Firebase's and ML Kit's init providers among them). The device has no credential
     * service and no geocoder, since Robolectric would take those calls and never answer them. Also
     * (re)starts the backend stand-in, empty.
     */
    static Backend startProcess() throws Exception {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ShadowGeocoder.setIsPresent(false);
        // A device starts each process with ML Kit uninitialised; this JVM keeps its static context from the last start.
        for (Field f : MlKitContext.class.getDeclaredFields()) if (f.getType() == MlKitContext.class) { f.setAccessible(true); f.set(null, null); }
        PackageInfo app = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo p : app.providers) Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        return Backend.fresh();
    }

    @Test public void start() throws Exception {
        startProcess().seed(Path.of(System.getProperty("seed", System.getProperty("backend.dir") + "/seed.json")));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(StoreLoadingActivity.class, launch).setup().get();
        for (int step = 0; step < 10; step++) {
            for (int i = 0; i < 40; i++) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(25); }
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("(picture: target/start-screen.png)");
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
