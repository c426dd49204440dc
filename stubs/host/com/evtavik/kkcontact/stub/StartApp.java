// Stand-in for a phone's launcher: starts the app in its host, Robolectric, from its launcher activity as
// Android would, follows it to the screen it leads to, prints that activity's name and saves a PNG of it.
// Run: mvn -q test -Dtest=StartApp [-Dstart.phone=13800138000 -Dstart.password=123456]
package com.evtavik.kkcontact.stub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evtavik.kkcontact.WelcomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.boot();
		ContactsProviderStub.addContact(RuntimeEnvironment.getApplication().getContentResolver(), "张三", "13900000001");
		ContactsProviderStub.addContact(RuntimeEnvironment.getApplication().getContentResolver(), "李四", "13900000002");
		String phone = System.getProperty("start.phone");
		if (phone != null && phone.length() > 0) {
			Host.storeUser(phone, System.getProperty("start.password", "123456"));
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(WelcomActivity.class, launch).setup().get();
		Activity next = Host.awaitNext(5000);
		if (next != null) {
			screen = next;
		}
		Host.idleUntil(() -> false, 1500);
		File png = new File(System.getProperty("start.png", "target/start-" + screen.getClass().getSimpleName() + ".png"));
		save(screen.getWindow().getDecorView(), png);
		System.out.println("START: " + screen.getClass().getName() + " -> " + png.getAbsolutePath());
	}

	static void save(View view, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
