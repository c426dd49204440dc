/*
 * Checks where the launcher screen leads with and without a stored user, that main's three tab
 * buttons each show their own fragment, and that the image loader's disk cache evicts old files.
 * Host.boot runs before each test so that all of them start from the same state. Host.awaitNext
 * returns the next activity that comes up within the given milliseconds.
 */
package com.evtavik.kkcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.evtavik.kkcontact.fragments.ChatListFragment;
import com.evtavik.kkcontact.fragments.HomeFragment;
import com.evtavik.kkcontact.fragments.SettingFragment;
import com.evtavik.kkcontact.stub.Host;
import com.evtavik.kkcontact.stub.HostRunner;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;

@RunWith(HostRunner.class)
public class StartTest {

	@Before
	public void boot() throws Exception {
		Host.boot();
	}

	@Test
	public void withoutStoredUserTheLauncherLeadsToLogin() throws Exception {
		Robolectric.buildActivity(WelcomActivity.class).setup();
		Activity next = Host.awaitNext(3000);
		assertTrue(String.valueOf(next), next instanceof LoginActivity);
	}

	@Test
	public void withStoredUserTheLauncherLeadsToMainAndItsThreeTabs() throws Exception {
		// With a stored user the launcher goes to main, which must open on the home tab.
		Host.storeUser("13800000101", "secret");
		Robolectric.buildActivity(WelcomActivity.class).setup();
		Activity next = Host.awaitNext(3000);
		assertTrue(String.valueOf(next), next instanceof MainActivity);
		MainActivity main = (MainActivity) next;
		assertEquals(HomeFragment.class, shownTab(main));
		main.findViewById(R.id.contacts_tab).performClick();
		assertEquals(ChatListFragment.class, shownTab(main));
		main.findViewById(R.id.setting_tab).performClick();
		assertEquals(SettingFragment.class, shownTab(main));
		main.findViewById(R.id.phone_calls_tab).performClick();
		assertEquals(HomeFragment.class, shownTab(main));
	}

	@Test
	public void theImageDiskCacheKeepsToItsFileCount() throws Exception {
		DiskCache cache = ImageLoader.getInstance().getDiskCache();
		String url = "http://www.market.example/images/" + System.nanoTime() + "-";
		// Keys 0 to 100 save 101 one-byte files under a per-run prefix. The test passes once key
		// 0, the oldest, has left the cache within 5000 ms.
		for (int i = 0; i <= 100; i++) {
			cache.save(url + i, new ByteArrayInputStream(new byte[] {1}), null);
		}
		assertTrue("the oldest image leaves the cache", Host.idleUntil(() -> cache.get(url + 0) == null, 5000));
	}

	private static Class<?> shownTab(MainActivity main) throws Exception {
		// The condition is never true, so this only runs pending work for 200 ms before the
		// fragments are read.
		Host.idleUntil(() -> false, 200);
		Class<?> shown = null;
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment != null && fragment.isAdded() && !fragment.isHidden()) {
				// A second visible fragment fails the test here; when no fragment is visible, null
				// is returned.
				assertEquals("one tab at a time", null, shown);
				shown = fragment.getClass();
			}
		}
		return shown;
	}
}
