package com.vallenex.mybrute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Test
	public void gameStartsAndTheSurfaceInitsTheEngine() throws InterruptedException {
		MainActivity game = Host.startGame();
		assertTrue(MainActivity.mpArene.isLooping() && MainActivity.mpMenu.isLooping());
		DemoRenderer renderer = Host.surface(game);
		String log = Host.log();
		assertTrue(log, log.contains("PPYSocial: initWithConfig(region=GLOBAL"));
		assertTrue(log, log.contains("CrossPromotion: CrossPromotion("));
		assertTrue(log, log.contains("mybrute: nativeSetVolume(1.0)"));
		assertTrue(log, log.contains("mybrute: nativeInit(connected=1, width=" + renderer.width + ", height="
				+ renderer.height + ", imei=null, model=robolectric, lang=english (united states), os=15, "
				+ "longitude=999.0000, latitude=999.0000, checksum=0)"));
		assertTrue(log, log.contains("nativeResize(" + renderer.width + ", " + renderer.height + ")\nmybrute: nativeRender()"));
		assertEquals(game.getResources().getDisplayMetrics().widthPixels, renderer.width);
	}
}
