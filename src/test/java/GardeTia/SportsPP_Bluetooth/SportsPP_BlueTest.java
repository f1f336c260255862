/*
 * Drives the SportsPP_Blue activity end to end under Robolectric and checks its screens, its
 * Bluetooth setup prompts, the frames it sends and the commands it obeys. Every test launches
 * through launch(), which records the controller so tearDown can destroy it, and the helpers
 * listening() and connect() bring the service to the listening and then the connected state. The
 * test plays the computer by writing into the accepted socket's input feeder and reading its
 * output sink, with send, cut and awaitMessage. Work from the service's threads reaches the
 * activity through the main looper, so await idles that looper on every poll.
 */
package GardeTia.SportsPP_Bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the app does, started the way Android starts SportsPP_Blue. Robolectric's shadows stand
 * in for the phone's Bluetooth adapter, accelerometer and vibrator, and for the computer that
 * connects to the service's server socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-mdpi")
public class SportsPP_BlueTest
{
	/**
	 * Deleted before and after each test so a launch shows the warning screen unless a test clicks
	 * Ignore.
	 */
	private static final File MARKER = new File("/data/data/GardeTia.SportsPP_Bluetooth/isIgnoreWarning.txt");

	/**
	 * assertScreen checks every id here for visibility, so a new button must be added here and to
	 * each screen list that shows it.
	 */
	private static final int[] ALL = { R.id.ib_start, R.id.ib_help, R.id.ib_exit, R.id.ib_light_l, R.id.ib_light_r,
		R.id.ib_back, R.id.ib_play_a, R.id.ib_play_b, R.id.ib_help_next, R.id.ib_help_prev, R.id.ib_play_up,
		R.id.ib_play_down, R.id.ib_play_left, R.id.ib_play_right, R.id.ib_play_home, R.id.ib_play_plus,
		R.id.ib_play_minus, R.id.ib_confirm, R.id.ib_ignore };
	private static final int[] WARNING = { R.id.ib_light_l, R.id.ib_light_r, R.id.ib_confirm, R.id.ib_ignore };
	private static final int[] MENU = { R.id.ib_light_l, R.id.ib_light_r, R.id.ib_start, R.id.ib_help, R.id.ib_exit };
	private static final int[] HELP = { R.id.ib_light_l, R.id.ib_light_r, R.id.ib_back, R.id.ib_help_prev, R.id.ib_help_next };
	private static final int[] PLAY = { R.id.ib_light_l, R.id.ib_light_r, R.id.ib_back, R.id.ib_play_a, R.id.ib_play_b,
		R.id.ib_play_up, R.id.ib_play_down, R.id.ib_play_left, R.id.ib_play_right, R.id.ib_play_home,
		R.id.ib_play_plus, R.id.ib_play_minus };

	/**
	 * Each launched activity, in launch order; tests that destroy one themselves remove it so
	 * tearDown does not destroy it twice.
	 */
	private final List<ActivityController<SportsPP_Blue>> controllers = new ArrayList<>();
	private BluetoothAdapter adapter;
	private SensorManager sensors;
	private Sensor accelerometer;
	private Vibrator vibrator;

	@Before
	public void setUp()
	{
		// The phone has the app's data folder, and every run is a new process.
		MARKER.getParentFile().mkdirs();
		MARKER.delete();
		// A static field outlives the activity within one test JVM, so it is set back to true to
		// match a fresh process.
		ReflectionHelpers.setStaticField(SportsPP_Blue.class, "bNeedDisCoverable", true);

		Context app = RuntimeEnvironment.getApplication();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Without a registered accelerometer, tilt() would have no sensor to build events for.
		shadowOf(sensors).addSensor(accelerometer);
		vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Destroying every controller stops each activity's service and sensor listener before the
	 * next test.
	 */
	@After
	public void tearDown()
	{
		for (ActivityController<SportsPP_Blue> controller : controllers)
			controller.destroy();
		MARKER.delete();
		// Undoes the crash-collecting handler that
		// linkLostWithBluetoothSwitchedOffLeavesTheAppRunning installs.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/*** screens ***/

	@Test
	public void launchPicksTheLayoutByHeightAndShowsTheWarning()
	{
		// Heights of 320, 480, 540 and 600 dp should map to the four layouts in order; with the
		// default mdpi density these are also pixel sizes.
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

	@Test
	public void layoutIsPickedAtTheEdgesOfTheHeightRule()
	{
		// Pairs of heights on each side of a boundary: 470 still gets main_320 and 471 gets
		// main_480, 530 and 531 split main_480 from main_533, and 560 and 561 split main_533 from
		// main_569.
		int[] heights = { 470, 471, 530, 531, 560, 561 };
		int[] layouts = { R.layout.main_320, R.layout.main_480, R.layout.main_480, R.layout.main_533,
			R.layout.main_533, R.layout.main_569 };
		for (int i = 0; i < heights.length; i++)
		{
			RuntimeEnvironment.setQualifiers("w1024dp-h" + heights[i] + "dp");
			assertLayout(layouts[i], launch());
		}
	}

	@Test
	public void confirmShowsTheMenuAndTheWarningComesBack()
	{
		SportsPP_Blue activity = launch();
		click(activity, R.id.ib_confirm);
		assertScreen(activity, R.drawable.img_bg, MENU);
		// A second launch shows the warning again because Confirm, unlike Ignore, leaves MARKER
		// absent.
		assertScreen(launch(), R.drawable.img_bg_warning, WARNING);
	}

	@Test
	public void ignoreWritesTheMarkerAndTheNextLaunchOpensOnTheMenu()
	{
		SportsPP_Blue activity = launch();
		click(activity, R.id.ib_ignore);
		assertTrue(MARKER.exists());
		assertScreen(activity, R.drawable.img_bg, MENU);
		// The second launch skips the warning because Ignore created MARKER and setUp does not run
		// between the two launches.
		assertScreen(launch(), R.drawable.img_bg, MENU);
	}

	@Test
	public void startShowsThePlayScreen()
	{
		SportsPP_Blue activity = menu();
		click(activity, R.id.ib_start);
		assertScreen(activity, R.drawable.img_bg_play, PLAY);
	}

	@Test
	public void helpShowsItsPagesAndTheDevice()
	{
		SportsPP_Blue activity = menu();
		click(activity, R.id.ib_help);
		assertScreen(activity, R.drawable.img_bg_help1, HELP);
		String toast = ShadowToast.getTextOfLatestToast().toString();
		// startsWith is used so that anything the activity appends after the OS version does not
		// fail the check; 480×320 comes from the class's w480dp-h320dp-mdpi qualifiers.
		assertTrue(toast, toast.startsWith("屏幕分辨率： 480×320\n生产厂商：" + Build.MANUFACTURER + " 型号：" + Build.MODEL
			+ "\n操作系统版本：Android" + Build.VERSION.RELEASE));

		click(activity, R.id.ib_help_next);
		assertScreen(activity, R.drawable.img_bg_help2, HELP);
		click(activity, R.id.ib_help_prev);
		assertScreen(activity, R.drawable.img_bg_help1, HELP);
	}

	@Test
	public void backReturnsToTheMenuOnlyOnADoubleTap()
	{
		SportsPP_Blue activity = menu();
		click(activity, R.id.ib_help);
		// One tap of Back is not enough; the screen must stay on help until a second tap follows
		// quickly.
		click(activity, R.id.ib_back);
		assertScreen(activity, R.drawable.img_bg_help1, HELP);
		click(activity, R.id.ib_back);
		assertScreen(activity, R.drawable.img_bg, MENU);

		click(activity, R.id.ib_start);
		click(activity, R.id.ib_back);
		assertScreen(activity, R.drawable.img_bg_play, PLAY);
		click(activity, R.id.ib_back);
		assertScreen(activity, R.drawable.img_bg, MENU);
	}

	@Test
	public void backTappedAgainAfterHalfASecondStays() throws Exception
	{
		SportsPP_Blue activity = menu();
		click(activity, R.id.ib_start);
		click(activity, R.id.ib_back);
		// 600 ms is past the half-second window, so the second tap counts as a new first tap and
		// the play screen stays.
		Thread.sleep(600);
		click(activity, R.id.ib_back);
		assertScreen(activity, R.drawable.img_bg_play, PLAY);
	}

	@Test
	public void exitEndsTheProcess()
	{
		SportsPP_Blue activity = menu();
		System.setSecurityManager(new SecurityManager()
		{
			// Left empty so other permission checks, including the one for removing this manager
			// in the finally block, are not refused.
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkExit(int status)
			{
				// Turns System.exit into an exception so the test JVM survives and the status can
				// be checked.
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			click(activity, R.id.ib_exit);
			fail("the process goes on");
		}
		catch (SecurityException e)
		{
			assertEquals("exit 0", e.getMessage());
		}
		finally
		{
			System.setSecurityManager(null);
		}
	}

	/*** Bluetooth setup ***/

	@Test
	public void missingAdapterFinishes()
	{
		// With no adapter, the activity toasts and finishes during launch, before any prompt is
		// answered.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		SportsPP_Blue activity = launch();
		assertEquals("没有检测到蓝牙设备", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedEnableFinishes()
	{
		SportsPP_Blue activity = launch();
		answer(activity, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_CANCELED);
		assertEquals("蓝牙未启用，程序无法运行", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedDiscoverabilityFinishes()
	{
		SportsPP_Blue activity = launch();
		answer(activity, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK);
		answer(activity, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_CANCELED);
		assertEquals("蓝牙可见性未打开，程序无法运行", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// No service is created when discoverability is refused.
		assertNull(service(activity));
	}

	@Test
	public void acceptedPromptsStartOneListeningService() throws Exception
	{
		SportsPP_Blue activity = launch();
		shadowOf(adapter).setEnabled(true);
		answer(activity, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK);
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		// The activity asks to be discoverable for 300 seconds.
		assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		answer(activity, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_OK);
		BluetoothService service = service(activity);
		assertEquals(BluetoothService.STATE_LISTEN, service.getServiceState());

		// The adapter is not discoverable yet, so the timer asks again; that answer keeps the service.
		awaitRequest(activity);
		// This request comes from the timer, not from launch, and answering it must not replace
		// the running service.
		answer(activity, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_OK);
		assertSame(service, service(activity));
	}

	@Test
	public void timerAsksForDiscoverabilityAgainOnceUntilItsResult() throws Exception
	{
		SportsPP_Blue activity = listening();
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		awaitRequest(activity);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		// While the earlier request has no result, 400 ms pass with no second request started.
		Thread.sleep(400);
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());

		// Once its result arrives the timer may ask again, and awaitRequest waits for that new
		// request.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		awaitRequest(activity);
	}

	/*** the computer ***/

	@Test
	public void computerConnects() throws Exception
	{
		SportsPP_Blue activity = listening();
		BluetoothServerSocket server = serverSocket(activity);
		connect(activity);
		assertEquals(BluetoothService.STATE_CONNECTED, service(activity).getServiceState());
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
		// The shadow server socket records its closing in a field named closed, read by reflection
		// since it has no accessor; it is closed once a device is accepted.
		assertTrue((Boolean) ReflectionHelpers.getField(shadowOf(server), "closed"));
	}

	@Test
	public void framesCarryHeldButtonsAndTilt() throws Exception
	{
		SportsPP_Blue activity = listening();
		BluetoothSocket socket = connect(activity);
		click(activity, R.id.ib_confirm);
		click(activity, R.id.ib_start);
		touch(activity, R.id.ib_play_a, MotionEvent.ACTION_DOWN);
		// Pressing A gives a 40 ms buzz, shorter than the 100 ms one on connecting.
		assertEquals(40, shadowOf(vibrator).getMilliseconds());
		touch(activity, R.id.ib_play_up, MotionEvent.ACTION_DOWN);
		touch(activity, R.id.ib_play_minus, MotionEvent.ACTION_DOWN);
		// One g along x and minus two g along y; the expected bytes 0x60, 0xC0 and 0x80 fit 0x80
		// minus 32 per g.
		tilt(9.81f, -2 * 9.81f, 0);
		// The button bits add up: A alone gives low byte 0x01 and Up adds 0x08, so 0x09; Minus
		// gives high byte 0x10.
		awaitFrame(socket, 0x09, 0x10, 0x60, 0xC0, 0x80);
	}

	@Test
	public void releasedButtonClearsOnlyItsBit() throws Exception
	{
		SportsPP_Blue activity = listening();
		BluetoothSocket socket = connect(activity);
		touch(activity, R.id.ib_play_a, MotionEvent.ACTION_DOWN);
		touch(activity, R.id.ib_play_up, MotionEvent.ACTION_DOWN);
		touch(activity, R.id.ib_play_minus, MotionEvent.ACTION_DOWN);
		touch(activity, R.id.ib_play_up, MotionEvent.ACTION_UP);
		// Releasing Up drops its 0x08 from the low byte, 0x09 becoming 0x01, while A and Minus
		// stay set; no tilt was sent, so the three tilt bytes are 0.
		awaitFrame(socket, 0x01, 0x10, 0, 0, 0);
	}

	@Test
	public void tiltPastFourGIsClamped() throws Exception
	{
		SportsPP_Blue activity = listening();
		BluetoothSocket socket = connect(activity);
		// Values far past four g on every axis are expected as 0x00 in all three tilt bytes.
		tilt(50, 50, -50);
		awaitFrame(socket, 0, 0, 0x00, 0x00, 0x00);
	}

	@Test
	public void computerCommandsVibrateLightAndAskForTheDevice() throws Exception
	{
		SportsPP_Blue activity = listening();
		BluetoothSocket socket = connect(activity);
		send(socket, 8, 0, 0);
		// Messages with id byte 6 are the periodic button frames and are skipped until the device
		// reply arrives.
		assertArrayEquals(deviceReply(), awaitMessage(socket, m -> m[2] != 6));

		// One second passes on the main looper so the 100 ms connect buzz has ended before the
		// vibrate command.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(shadowOf(vibrator).isVibrating());
		// A 15-byte frame with id 4 makes the phone vibrate for 100 ms.
		send(socket, 15, 4, 0);
		await(() -> shadowOf(vibrator).isVibrating());
		assertEquals(100, shadowOf(vibrator).getMilliseconds());

		// A 9-byte frame with id 5 sets the lights from the mask in byte 6: bit 1 lights the left
		// light, bit 2 the right.
		send(socket, 9, 5, 1);
		awaitLights(activity, R.drawable.img_ib_light_l_1, R.drawable.img_ib_light_r_0);
		send(socket, 9, 5, 2);
		awaitLights(activity, R.drawable.img_ib_light_l_0, R.drawable.img_ib_light_r_1);
	}

	@Test
	public void framesAByteShortOrOfUnknownIdAreIgnored() throws Exception
	{
		SportsPP_Blue activity = listening();
		BluetoothSocket socket = connect(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Each frame is one byte shorter than its command needs, 14 for id 4 and 8 for id 5, or
		// has id 7, and none has any effect; the device request sent after them still gets its
		// reply.
		send(socket, 14, 4, 0);
		send(socket, 8, 5, 3);
		send(socket, 9, 7, 3);
		send(socket, 8, 0, 0);
		assertArrayEquals(deviceReply(), awaitMessage(socket, m -> m[2] != 6));
		awaitLights(activity, R.drawable.img_ib_light_l_0, R.drawable.img_ib_light_r_0);
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void ledFrameWithBothBitsLeavesTheRightLightOn() throws Exception
	{
		SportsPP_Blue activity = listening();
		BluetoothSocket socket = connect(activity);
		// Mask 3 sets both bits, yet only the right light is expected on.
		send(socket, 9, 5, 3);
		awaitLights(activity, R.drawable.img_ib_light_l_0, R.drawable.img_ib_light_r_1);
	}

	@Test
	public void lostConnectionTurnsTheLightsOffAndListensAgain() throws Exception
	{
		SportsPP_Blue activity = listening();
		BluetoothSocket socket = connect(activity);
		send(socket, 9, 5, 1);
		awaitLights(activity, R.drawable.img_ib_light_l_1, R.drawable.img_ib_light_r_0);

		// After the lost link, both lights turn off and the service goes back to listening, so a
		// second connect succeeds.
		cut(socket);
		awaitLights(activity, R.drawable.img_ib_light_l_0, R.drawable.img_ib_light_r_0);
		assertEquals(BluetoothService.STATE_LISTEN, service(activity).getServiceState());
		connect(activity);
	}

	@Test
	@Config(shadows = ShadowSwitchableAdapter.class)
	public void linkLostWithBluetoothSwitchedOffLeavesTheAppRunning() throws Exception
	{
		// On a phone, an exception that no thread catches ends the app.
		List<Throwable> crashes = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		SportsPP_Blue activity = listening();
		BluetoothSocket socket = connect(activity);
		// With the adapter off, the switchable shadow makes the service's new listening socket
		// fail with an IOException.
		shadowOf(adapter).setEnabled(false);
		cut(socket);
		// The accept thread is started again after the link drops; joining it lets any exception
		// from its failed listen reach the handler before the check.
		await(() -> ReflectionHelpers.getField(service(activity), "mAcceptThread") != null);
		((Thread) ReflectionHelpers.getField(service(activity), "mAcceptThread")).join();
		// Destroying here, rather than in tearDown, makes any exception thrown while closing show
		// up in crashes too.
		controllers.remove(0).destroy();
		assertEquals(List.of(), crashes);
	}

	/*** keys and closing ***/

	@Test
	public void hardwareKeysAreConsumed()
	{
		SportsPP_Blue activity = launch();
		// Both key down and key up must report handled, and Back must not finish the activity.
		for (int code : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_VOLUME_UP })
		{
			assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
			assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
		}
		assertFalse(activity.isFinishing());
	}

	@Test
	public void closeStopsTheServiceAndTheSensor() throws Exception
	{
		SportsPP_Blue activity = listening();
		BluetoothSocket socket = connect(activity);
		BluetoothService service = service(activity);
		// Connecting leaves exactly one sensor listener registered, the one destroy must remove.
		assertEquals(1, shadowOf(sensors).getListeners().size());

		controllers.remove(0).destroy();
		assertEquals(BluetoothService.STATE_NONE, service.getServiceState());
		assertFalse(socket.isConnected());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/*********************************************************************/

	private SportsPP_Blue launch()
	{
		// setup() runs the activity through create, start and resume, so the first Bluetooth
		// prompt is already queued when this returns.
		ActivityController<SportsPP_Blue> controller = Robolectric.buildActivity(SportsPP_Blue.class).setup();
		controllers.add(controller);
		return controller.get();
	}

	private SportsPP_Blue menu()
	{
		SportsPP_Blue activity = launch();
		click(activity, R.id.ib_confirm);
		return activity;
	}

	/** The adapter is on and discoverable, and the discoverability prompt is accepted. */
	private SportsPP_Blue listening()
	{
		// Setting enabled first means launch asks only for discoverability, which the answer below
		// accepts; the discoverable scan mode keeps the timer from asking again.
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		SportsPP_Blue activity = launch();
		answer(activity, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_OK);
		return activity;
	}

	private static BluetoothService service(SportsPP_Blue activity)
	{
		// Read by reflection from the activity's private field; null until discoverability has
		// been accepted.
		return ReflectionHelpers.getField(activity, "_BluetoothService");
	}

	private static BluetoothServerSocket serverSocket(SportsPP_Blue activity)
	{
		// The listening socket lives on the service's accept thread, so it only exists while the
		// service is listening.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(service(activity), "mAcceptThread"), "mServerSocket");
	}

	/** The computer connects to the listening service; the service's messages are delivered. */
	private BluetoothSocket connect(SportsPP_Blue activity) throws Exception
	{
		// The shadow hands back the socket the service accepts; the test writes into its input and
		// reads its output as the computer would.
		BluetoothSocket socket = shadowOf(serverSocket(activity)).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
		await(() -> service(activity).getServiceState() == BluetoothService.STATE_CONNECTED);
		// Idling delivers the messages the service posted while connecting, such as the connect
		// vibration, before the test checks them.
		shadowOf(Looper.getMainLooper()).idle();
		return socket;
	}

	private static void answer(SportsPP_Blue activity, String action, int result)
	{
		// getNext removes the request, so each prompt can be answered once and the next call sees
		// the following one.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(action, request.getAction());
		shadowOf(activity).receiveResult(request, result, null);
	}

	private static void awaitRequest(SportsPP_Blue activity) throws Exception
	{
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
	}

	/** Polls, delivering the main looper's messages, until the condition holds or ten seconds pass. */
	private static void await(BooleanSupplier condition) throws Exception
	{
		// Ten seconds from now; past it the assertion below fails with "timed out" rather than
		// looping forever.
		long deadline = System.currentTimeMillis() + 10000;
		while (true)
		{
			// The service posts its results to the main looper from other threads, so each poll
			// runs those messages before testing the condition.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	private static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
	}

	private static void touch(Activity activity, int id, int action)
	{
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private void tilt(float x, float y, float z)
	{
		shadowOf(sensors).sendSensorEventToListeners(
			SensorEventBuilder.newBuilder(accelerometer, new float[] { x, y, z }).build());
	}

	private static void awaitLights(Activity activity, int left, int right) throws Exception
	{
		await(() -> shadowOf(activity.findViewById(R.id.ib_light_l).getBackground()).getCreatedFromResId() == left
			&& shadowOf(activity.findViewById(R.id.ib_light_r).getBackground()).getCreatedFromResId() == right);
	}

	private static void assertLayout(int layout, Activity activity)
	{
		// Layouts are told apart by the start button's width, so each layout under test must give
		// that button a different width.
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

	/** The computer sends a frame "++" id ..., with the LED mask in byte 6, and waits until it is read. */
	private static void send(BluetoothSocket socket, int length, int id, int leds) throws Exception
	{
		byte[] frame = new byte[length];
		frame[0] = '+';
		frame[1] = '+';
		frame[2] = (byte) id;
		// Frames of six bytes or fewer have no byte 6, so the mask is left out of them.
		if (length > 6)
			frame[6] = (byte) leds;
		write(socket, frame);
		await(() -> {
			try
			{
				// Returns once the service thread has read every byte, so the frame has been
				// handled or dropped before the test checks its effect.
				return socket.getInputStream().available() == 0;
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
	}

	/** A read fails once the thread that last wrote to the link has ended. */
	private static void cut(BluetoothSocket socket) throws Exception
	{
		// Writing one byte makes this short-lived thread the last writer; joining it first means
		// the service finds the writer gone when it reads after that byte.
		Thread computer = new Thread(() -> write(socket, new byte[] { 0 }));
		computer.start();
		computer.join();
	}

	private static void write(BluetoothSocket socket, byte[] bytes)
	{
		try
		{
			// The feeder is what the service reads from the socket's input stream.
			OutputStream out = shadowOf(socket).getInputStreamFeeder();
			out.write(bytes);
			out.flush();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Reads what the phone sends, a message of 8 bytes and the length in byte 4 at a time. */
	private static byte[] awaitMessage(BluetoothSocket socket, Predicate<byte[]> wanted) throws Exception
	{
		DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		long deadline = System.currentTimeMillis() + 10000;
		byte[] message = null;
		// Messages that fail the predicate are read and thrown away, so a matching one is found
		// even behind periodic frames.
		while (message == null || !wanted.test(message))
		{
			assertTrue("last message " + Arrays.toString(message), System.currentTimeMillis() < deadline);
			if (in.available() == 0)
			{
				Thread.sleep(10);
				continue;
			}
			message = new byte[8];
			in.readFully(message);
			// Byte 4 holds how many bytes follow the 8-byte header, read unsigned; a button frame
			// with 0x0B becomes 19 bytes.
			message = Arrays.copyOf(message, 8 + (message[4] & 0xFF));
			in.readFully(message, 8, message.length - 8);
		}
		return message;
	}

	private static void awaitFrame(BluetoothSocket socket, int low, int high, int x, int y, int z) throws Exception
	{
		// Header with id 6 and 11 bytes after it; buttons sit at bytes 10 and 11, tilt at 14 to
		// 16, and CR LF ends the frame.
		byte[] frame = { 0x2B, 0x2B, 0x06, 0x00, 0x0B, 0x00, 0x01, 0x00, 0x00, 0x00,
			(byte) low, (byte) high, 0x00, 0x00, (byte) x, (byte) y, (byte) z, 0x0D, 0x0A };
		awaitMessage(socket, m -> Arrays.equals(frame, m));
	}

	/** As on a phone, an adapter that is switched off opens no listening socket. */
	@Implements(BluetoothAdapter.class)
	public static class ShadowSwitchableAdapter extends ShadowBluetoothAdapter
	{
		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException
		{
			// Throwing here makes the service's accept thread fail to listen when the adapter is
			// off.
			if (!isEnabled())
				throw new IOException("Bluetooth is off");
			return super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	private static byte[] deviceReply()
	{
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// Ten header bytes, a length byte before each of the two strings and CR LF add up to 14
		// besides the strings themselves.
		int length = 14 + Build.MANUFACTURER.length() + Build.MODEL.length();
		reply.writeBytes(new byte[] { 0x2B, 0x2B, 0x00, 0x00, (byte) (length - 8), 0x00, 0x01, 0x03, 0x00, 0x00 });
		// Each string is preceded by its length as one byte, taken from the char count.
		reply.write(Build.MANUFACTURER.length());
		reply.writeBytes(Build.MANUFACTURER.getBytes());
		reply.write(Build.MODEL.length());
		reply.writeBytes(Build.MODEL.getBytes());
		reply.writeBytes(new byte[] { 0x0D, 0x0A });
		return reply.toByteArray();
	}
}
