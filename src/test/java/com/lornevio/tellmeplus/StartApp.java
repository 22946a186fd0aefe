package com.lornevio.tellmeplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lornevio.adlibrary.gui.TabGroupActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import server.TellServer;

/**
 * The app from its launcher, as the host runs it: the splash, the tutorial, the tab bar and the
 * five tabs' first screens, each printed (visible texts) and saved as target/screens/NAME.png.
 * Run with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws IOException {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		locate(43.614741, 3.87912);
		TextView loading = (TextView) splash.findViewById(R.id.splash_chargement_text);
		waitFor(() -> loading.getText().length() > 0);
		show("1-SplashActivity", splash);

		CommentCaMarcheActivity tutorial = (CommentCaMarcheActivity) follow();
		show("2-CommentCaMarcheActivity", tutorial);
		tutorial.findViewById(R.id.btnPasser).performClick();

		MainTMP_Activity main = (MainTMP_Activity) follow();
		for (int i = 0; i < 5; i++) {
			TabGroupActivity group = tab(main, i);
			waitFor(() -> current(group) != null);
			// the device's GPS fix, as each screen asks it for one
			locate(current(group), 43.614741, 3.87912);
			settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			show((i + 3) + "-" + current(group).getClass().getSimpleName(), main);
		}
	}

	@After
	public void stopServer() {
		TellServer.stop();
	}

	/** Prints the screen's visible texts and saves it as target/screens/NAME.png. */
	static void show(String name, Activity activity) throws IOException {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + texts(root));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
