package ru.pribeto.meshok;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import ru.pribeto.meshok.models.Coins;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's run command, not one of the tests: the app on two photo files (-Dphotos=side1,side2)
 * against the stand-in server. It does the host's part only: launches MainActivity, hands the photos
 * back as the picker would, taps Recognize, runs the services the app starts, lets the images load,
 * then writes target/result.png and prints the pairs shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class RunApp {
    @Test
    public void run() throws Exception {
        String[] photos = System.getProperty("photos", "").split(",");
        StandIn.startServer();
        try {
            // the registration that would store the token is not part of the app: this is the server's
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("api.token", StandIn.TOKEN).commit();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            for (int side = ResultActivity.SIDE1; side <= ResultActivity.SIDE2; side++) {
                main.findViewById(side == ResultActivity.SIDE1 ? R.id.btnSide1 : R.id.btnSide2).performClick();
                ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
                Uri photo = side < photos.length ? Uri.fromFile(new File(photos[side]).getAbsoluteFile()) : null;
                shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
            }
            main.findViewById(R.id.btnRecognize).performClick();
            final ResultActivity result = Robolectric.buildActivity(ResultActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            StandIn.runServices();
            StandIn.waitUntil(() -> loaded(result.findViewById(R.id.linearLayout2)));

            View screen = result.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/result.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/result.png");
            if (result.findViewById(R.id.errorMsg).getVisibility() == View.VISIBLE)
                System.out.println("Error: " + ((TextView) result.findViewById(R.id.tv_error)).getText());
            ListView list = (ListView) result.findViewById(R.id.listPair);
            if (list.getAdapter() == null)
                System.out.println(((TextView) result.findViewById(R.id.wizardText)).getText());
            else
                for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                    Coins coin = (Coins) list.getAdapter().getItem(i);
                    System.out.println((i + 1) + ". " + coin.ainet_cointype.title + " (" + coin.percent + "%)");
                }
        } finally {
            StandIn.stopServer();
        }
    }

    /** Whether every image under view has arrived. */
    static boolean loaded(View view) {
        if (view instanceof ImageView)
            return ((ImageView) view).getDrawable() != null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (!loaded(((ViewGroup) view).getChildAt(i)))
                    return false;
        return true;
    }
}
