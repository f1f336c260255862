package GardeTia.SportsPP_Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Each job of the app, started the way Android starts SportsPP_Blue. Robolectric's shadows stand
 * in for the phone's Bluetooth adapter, accelerometer and vibrator, and for the computer that
 * connects to the service's server socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-mdpi")
public class SportsPP_BlueTest
{
	private static final File MARKER = new File("/data/data/GardeTia.SportsPP_Bluetooth/isIgnoreWarning.txt");

	private static final int[] ALL = { R.id.ib_start, R.id.ib_help, R.id.ib_exit, R.id.ib_light_l, R.id.ib_light_r,
		R.id.ib_back, R.id.ib_play_a, R.id.ib_play_b, R.id.ib_help_next, R.id.ib_help_prev, R.id.ib_play_up,
		R.id.ib_play_down, R.id.ib_play_left, R.id.ib_play_right, R.id.ib_play_home, R.id.ib_play_plus,
		R.id.ib_play_minus, R.id.ib_confirm, R.id.ib_ignore };
	private static final int[] WARNING = { R.id.ib_light_l, R.id.ib_light_r, R.id.ib_confirm, R.id.ib_ignore };

	private final List<ActivityController<SportsPP_Blue>> controllers = new ArrayList<>();

	@Before
	public void setUp()
	{
		// The phone has the app's data folder.
		MARKER.getParentFile().mkdirs();
		MARKER.delete();
	}

	@After
	public void tearDown()
	{
		for (ActivityController<SportsPP_Blue> controller : controllers)
			controller.destroy();
		MARKER.delete();
	}

	@Test
	public void launchPicksTheLayoutByHeightAndShowsTheWarning()
	{
		String[] screens = { "w480dp-h320dp", "w800dp-h480dp", "w960dp-h540dp", "w1024dp-h600dp" };
		int[] layouts = { R.layout.main_320, R.layout.main_480, R.layout.main_533, R.layout.main_569 };
		for (int i = 0; i < screens.length; i++)
		{
			RuntimeEnvironment.setQualifiers(screens[i]);
			SportsPP_Blue activity = launch();
			assertLayout(layouts[i], activity);
			assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
			assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
			assertScreen(activity, R.drawable.img_bg_warning, WARNING);
		}
	}

	/*********************************************************************/

	private SportsPP_Blue launch()
	{
		ActivityController<SportsPP_Blue> controller = Robolectric.buildActivity(SportsPP_Blue.class).setup();
		controllers.add(controller);
		return controller.get();
	}

	private static void assertLayout(int layout, Activity activity)
	{
		View expected = activity.getLayoutInflater().inflate(layout, null).findViewById(R.id.ib_start);
		assertEquals(expected.getLayoutParams().width, activity.findViewById(R.id.ib_start).getLayoutParams().width);
	}

	/** The background is shown, and of the buttons exactly those given. */
	private static void assertScreen(Activity activity, int background, int[] shown)
	{
		assertEquals(background, shadowOf(activity.findViewById(R.id.bgVert).getBackground()).getCreatedFromResId());
		for (int id : ALL)
		{
			boolean expected = Arrays.stream(shown).anyMatch(s -> s == id);
			assertEquals(activity.getResources().getResourceEntryName(id), expected,
				activity.findViewById(id).getVisibility() == View.VISIBLE);
		}
	}
}
