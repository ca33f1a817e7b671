package com.vallenex.mybrute;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.cross.promotion.CrossPromotion;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class MainActivity extends Activity implements Runnable {
	public static MediaPlayer mpToResume, mpArene, mpMenu;
	public static int version_A = 1, version_B = 0;

	static boolean running = false;
	static boolean paused = false;

	private GLSurfaceView mGLView;

	OrientationEventListener myOrientationEventListener;

	private Object modeLock = new Object();

	public long checksum = -1;

	private float volume = 1.0f;

	int assetsVisited = 0;

	public static CrossPromotion CrossPromotionObject;

	private void initPapaya() {

		PPYSocial.initWithConfig(this, new PPYSocial.Config() {

			@Override
			public PPYSNSRegion getSNSRegion() {
				return PPYSNSRegion.GLOBAL;
			}

			@Override
			public String getChinaApiKey() {
				return null;
			}

			@Override
			public String getApiKey() {
				return "YOUR_PAPAYA_API_KEY";
			}

			@Override
			public String getPreferredLanguage() {
				return "auto";
			}

			@Override
			public int getBillingChannels() {
				return Integer.MAX_VALUE;
			}

		});
	}

	/**
	 * Instance of the activity
	 */
	public static MainActivity instance;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		openOrientationWarning();

		// Must run before resourcesExist(). A new versionCode then no longer matches the stored
		// one, so assets are reinstalled.
		version_A = getVersion();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Built before anything else uses it. Restart() relaunches with a copy of this start
		// intent and its flags.
		RESTART_INTENT = PendingIntent.getActivity(getBaseContext(), 0,
				new Intent(getIntent()), 0);

		JNICall.moi = new JNICall();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);

		// step 1. Check that Resources exist
		if (!resourcesExist()) {
			Log.e("Info", "Resources not present!");

			installingResources = true;
			// The MB value is truncated to whole MB. Below 20 only the message is shown and no
			// install thread starts. installingResources stays true, so keys, pause and resume
			// skip the native side.
			int i = (int) spaceAvailable();
			if (i < 20) {
				tv = new TextView(this);
				tv.setGravity(Gravity.CENTER);
				tv.setText("Error: not enough memory in internal storage\n"
						+ "Please free 20 MB to install.\n" + "(You have " + i
						+ " MB free)");
				tv.setHeight(40);
				tv.setTextScaleX(1.5f);
				tv.setTextSize(15);
				setContentView(tv);
			}

			else {
				tv = new TextView(this);
				tv.setGravity(Gravity.CENTER);
				tv.setText("Installing MyBrute... please wait");
				tv.setHeight(40);
				tv.setTextScaleX(1.5f);
				tv.setTextSize(15);
				setContentView(tv);
				// The copy runs off the main thread. Progress and errors reach the TextView only
				// through mHandler posts.
				Thread thread = new Thread(this);
				thread.start();
			}
		}
		// step 3. Init MainActivity
		else {
			initPapaya();
			CrossPromotionObject = new CrossPromotion(this,
					"YOUR_CROSS_PROMOTION_APP_ID", "YOUR_CROSS_PROMOTION_SECRET", 0,
					21);

			running = true;

			// -1 marks "not yet computed", so the CRC is taken once per instance.
			if (checksum == -1)
				checksum = Checksum();

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			mGLView = new DemoGLSurfaceView(this, dm.widthPixels,
					dm.heightPixels);
			setContentView(mGLView);

			mpArene = MediaPlayer.create(this, R.raw.arene);
			mpArene.setLooping(true);
			mpArene.setVolume(volume, volume);

			mpArene.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int i, int j) {
					Log.e("tag error mediaplayer", "msg " + i + " " + j);
					return false;
				}
			});
			mpMenu = MediaPlayer.create(this, R.raw.menu);
			mpMenu.setLooping(true);
			mpMenu.setVolume(volume, volume);

			mpMenu.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int i, int j) {
					Log.e("tag error mediaplayer", "msg " + i + " " + j);
					return false;
				}
			});

			// The native side starts at the same level as both players.
			JNICall.moi.nativeSetVolume(volume);
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	AlertDialog alert;

	static TextView tv;

	PendingIntent RESTART_INTENT;

	/**
	 * This method creates needed directories and extract assets files
	 * 
	 * @category Messages
	 */
	@Override
	public void run() {
		new File(getFilesDir() + "/resources/text").mkdirs();
		new File(getFilesDir() + "/resources/models").mkdirs();
		new File(getFilesDir() + "/resources/textures").mkdirs();
		new File(getFilesDir() + "/resources/font").mkdirs();
		new File(getFilesDir() + "/resources/win32_audio").mkdirs();

		try {
			copyFiles(getAssets(), "resources", true);
		} catch (IOException ex) {
			Log.v("Assets:", "Installing MyBrute... failed.\n (" + ex.toString()
					+ ")");
			msg = getString(R.string.installfailed)
					+ "\n\n("
					+ ex.toString() + ")";
			// The version file is not written here, so the next launch retries the install.
			mHandler.post(mUpdateResults);
			return;
		}

		// The version file is written only after every copy succeeds. A failed or interrupted
		// install therefore leaves resourcesExist() false, and the next launch installs again.
		resourcesValidate();
		// The relaunch is scheduled 200 ms ahead and then the process exits. The new process finds
		// the version file and takes the normal start-up branch.
		Restart();
	}

	/**
	 * Restart MainActivity
	 * 
	 * @category Messages
	 */
	public void Restart() {
		AlarmManager mgr = (AlarmManager) instance
				.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200,
				RESTART_INTENT);
		isRestart = true;
		Quit();
	}

	/**
	 * Get version of the application (contains at the root of this code source
	 * in an xml file)
	 * 
	 * @category Messages
	 */
	public int getVersion() {
		int v = 0;
		try {
			v = getPackageManager().getPackageInfo(
					getApplicationInfo().packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return v;
	}

	final Handler mHandler = new Handler();

	// Create runnable for posting

	String msg = "";

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	boolean dialogLandscape = false;

	boolean installingResources = false;

	/**
	 * Runs on the main thread via mHandler. It reuses the TextView set in onCreate's install
	 * branch.
	 */
	private void updateResultsInUi() {
		tv.setGravity(Gravity.CENTER);
		tv.setText(msg);
		tv.setHeight(40);
		tv.setTextScaleX(1.5f);
		tv.setTextSize(15);
		setContentView(tv);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Copy all the resources
	 * 
	 * @category Messages
	 */
	void copyFiles(AssetManager myAssets, String path, boolean isTop)
			throws IOException {
		String files[] = myAssets.list(path);
		if (files == null)
			return;

		for (int i = 0; i < files.length; i++) {
			// assetsVisited counts every asset entry visited across the whole recursion and never
			// resets. Dividing by 1.37 gives the shown percentage, and the post-increment makes the
			// first entry show 0%. For example, the 138th entry shows (int)(137 / 1.37) = 100%.
			int percent = (int) (assetsVisited++ / 1.37f);
			msg = getString(R.string.install)
					+ " \n\n" + percent + "%";
			mHandler.post(mUpdateResults);
			try {
				// Entries directly under "resources" are only walked, never copied. Only entries
				// one level deeper go through Copy, so their target folders must already exist.
				// run() creates those folders first.
				if (!isTop) {
					Copy(path + "/" + files[i]);
				}
				copyFiles(myAssets, path + "/" + files[i], false);
			} catch (IOException ex) {
				throw ex;
			}
		}
	}

	/**
	 * Describe all the resources files
	 * 
	 * @category Messages
	 */
	void displayFiles(AssetManager myAssets, String path) {
		try {
			String files[] = myAssets.list(path);
			if (files == null)
				return;

			for (int i = 0; i < files.length; i++) {
				displayFiles(myAssets, path + "/" + files[i]);
			}
		} catch (IOException e) {
			Log.v("List error:", "can't list" + path);
		}
	}

	/**
	 * Read text file
	 * 
	 * @category Messages
	 */
	public CharSequence readAsset(String filename) {
		BufferedReader in;
		StringBuilder buf = new StringBuilder();

		try {
			// Both asset listings are walked first; a failing listing aborts the read
			for (int i = 0; i < getAssets().list("/assets/").length; i++) {
			}
			for (int i = 0; i < getAssets().list("/assets/res/").length; i++) {
			}

			in = new BufferedReader(new InputStreamReader(getAssets().open(
					filename)));
			String str;
			while ((str = in.readLine()) != null) {
				buf.append(str + '\n');
			}
			in.close();
		} catch (IOException e) {
			Log.e("Error", e.toString());
			return "";
		}
		return buf.toString();
	}

	/**
	 * Read file
	 * 
	 * @category Messages
	 */
	public AssetFileDescriptor openFd(String file) {
		AssetFileDescriptor afd;

		try {
			// Callers pass names without ".mp3". Returns null if the asset cannot be opened.
			afd = getAssets().openFd(file + ".mp3");

		} catch (IOException e) {
			Log.e("Error", e.toString());
			afd = null;
		}
		return afd;
	}

	/**
	 * This method validate the VERSION code of the resources
	 * 
	 * @category VERSION
	 */
	public void resourcesValidate() {
		try {
			FileOutputStream fos;
			String fileName = getFilesDir() + "/resources/version.txt";
			fos = new FileOutputStream(fileName);
			// Each version is stored whole, as four bytes, so resourcesExist() reads back any
			// versionCode.
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeInt(version_A);
			dos.writeInt(version_B);
			fos.close();

		} catch (Exception e) {
			Log.e("Error", e.toString());
		}
	}

	/**
	 * This method check the VERSION code of the resources
	 * 
	 * @category VERSION
	 */
	public boolean resourcesExist() {
		try {
			FileInputStream fis;
			String fileName = getFilesDir() + "/resources/version.txt";
			fis = new FileInputStream(fileName);
			DataInputStream dis = new DataInputStream(fis);
			// A missing file throws and lands in the catch, and so does an empty or short file
			// (EOFException). Either way the result is false and an install starts.
			if (dis.readInt() == version_A) {
				if (dis.readInt() == version_B) {
					fis.close();
					return true;
				}
			}
			fis.close();
		} catch (IOException e) {
			Log.e("Error", e.toString());
		}
		return false;
	}

	/**
	 * This method opens a KeyboardText
	 * 
	 * @category Messages
	 */
	public void openKeyboard(String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		final EditText mTextInputWidget = new EditText(this);
		dialog.setTitle(msg);
		dialog.setPositiveButton("done", null);
		dialog.setView(mTextInputWidget);
		dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String Nom = mTextInputWidget.getText().toString().toLowerCase();
				for (int i = 0; i < Nom.length(); i++) {
					// After lowercasing, any character outside a–z, 0–9, '.' and '-' becomes '_'.
					// replace() swaps every occurrence at once and keeps the length, so the index
					// stays valid. For example, "Jo Bé" becomes "jo_b_".
					if ((Nom.charAt(i) > 'z' || Nom.charAt(i) < 'a')
							&& (Nom.charAt(i) > '9' || Nom.charAt(i) < '0')
							&& Nom.charAt(i) != '.' && Nom.charAt(i) != '-')
						Nom = Nom.replace(Nom.charAt(i), '_');
				}
				JNICall.moi.nativeSendTextValue(Nom);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling still sends a value, an empty string, so the native side gets a reply
				// either way.
				JNICall.moi.nativeSendTextValue("");
			}
		});

		alert = dialog.create();
		alert.show();

	}

	public void openMessageBox(String msg, String S_OK, String S_CANCEL) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("MyBrute");
		builder.setMessage(msg);
		builder.setPositiveButton(S_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Quit();
					}
				});
		builder.setNegativeButton(S_CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * This method opens SNS from papaya
	 */
	public void openPpySNS() {
		Log.i("Info", "Open SNS MainActivity");
		PPYSocial.showSocial(this, 0);
	}

	/**
	 * Hook for warning the user about the device orientation; currently does
	 * nothing
	 * 
	 * @category SNS & Messages
	 */

	public void openOrientationWarning() {
	}

	/**
	 * Return the space available in internal storage, in MB
	 * 
	 * @category Messages
	 */

	public double spaceAvailable() {
		StatFs stat = new StatFs(getFilesDir().getPath());
		// Free blocks times block size, divided by 2^20, gives MB. For example, 5000 × 4096 bytes
		// ≈ 19.5 MB, which is truncated to 19 and fails the 20 MB check.
		double megabytesAvailable = (double) stat.getAvailableBlocks()
				* stat.getBlockSize() / 1048576.0;
		return megabytesAvailable;
	}

	/**
	 * Get the IMEI number associated to the device
	 * 
	 * @category SNS & Messages
	 */
	public String getIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Get the phone number
	 * 
	 * @category SNS & Messages
	 */
	public String getLineNumber() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getLine1Number();
	}

	/**
	 * Get the locale of the system
	 * 
	 * @category SNS & Messages
	 */

	public String getLocale() {
		return getResources().getConfiguration().locale.getDisplayName();
	}

	/**
	 * Check if the device is still connected
	 * 
	 * @category SNS & Messages
	 */
	public boolean isConnected() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the device model
	 * 
	 * @category Messages
	 */

	public String getModel() {
		return Build.MODEL;
	}

	/**
	 * Get the last known position, from GPS or else from the network
	 * 
	 * @category Messages
	 */
	public Location getGPSPosition() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			Log.e("Error", "getGPSPosition() NULL!");
			return null;
		}
		Location loc = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null)
			loc = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return loc;
	}

	/**
	 * This method get mail account attached to the device,
	 * 
	 * @category SNS & Messages
	 */
	public String getAccounts() {
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccounts();
		String email = "";

		for (int i = 0; i < accounts.length; i++) {
			// Accounts are checked in order. The first Amazon-type account is returned with an
			// "amazon@" prefix, otherwise the first name matching the e-mail pattern. The pattern
			// needs a lowercase final part. With no match, the IMEI is returned.
			if (accounts[i].type.equalsIgnoreCase("com.amazon.account")) {
				email = "amazon@" + accounts[i].name;
				return email;
			}

			Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
			Matcher matcher = emailPattern.matcher(accounts[i].name);
			if (matcher.matches()) {
				email = accounts[i].name;
				return email;
			}

		}
		return getIMEI();
	}

	/**
	 * Get OS version
	 * 
	 * @category Messages
	 */

	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * @category Permanent events
	 */
	@Override
	protected void onPause() {
		// Relies on onResume having created the listener, since onResume always precedes onPause.
		myOrientationEventListener.disable();

		paused = true;
		try {
			if (alert != null)
				alert.cancel();
		} catch (Exception e) {
		}

		// During install no music players exist and the native side is not paused.
		if (installingResources)
			super.onPause();

		else {
			// If both tracks are playing, mpToResume ends up as mpMenu, and only that one restarts
			// in onResume.
			if (mpArene != null && mpArene.isPlaying()) {
				mpToResume = mpArene;
				mpArene.pause();
			}
			if (mpMenu != null && mpMenu.isPlaying()) {
				mpToResume = mpMenu;
				mpMenu.pause();
			}
			JNICall.moi.nativePause();

			super.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		JNICall.moi.nativeExit();
	}

	private boolean isRestart = false;

	/**
	 * This method resumes the game and restarts the orientation tracking
	 * 
	 * @category Permanent events
	 */
	@Override
	protected void onResume() {
		super.onResume();

		myOrientationEventListener = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {

				if (orientation != ORIENTATION_UNKNOWN) {
					// Degrees 0–359 are folded so opposite directions match. Within 25° of 0 or
					// 180 counts as landscape. For example, 350 % 180 = 170 > 165 gives true.
					orientation = orientation % 180;

					boolean newLandscape = (orientation < 25 || orientation > 165);

					if (landscape != newLandscape) {
						landscape = newLandscape;
						if (landscape) {
							openOrientationWarning();
						}
					}

				}
			}
		};

		myOrientationEventListener.enable();

		if (!myOrientationEventListener.canDetectOrientation()) {
			Toast.makeText(this, "Can't DetectOrientation", Toast.LENGTH_LONG)
					.show();
		}

		instance = this;

		// The native side and music resume only once resources are installed.
		if (!installingResources) {

			JNICall.moi.nativeResume();
			if (mpToResume != null)
				mpToResume.start();

		}

	}

	public boolean landscape = true;

	/**
	 * This method handles the key presses: volume, home and the keys passed to
	 * the game
	 * 
	 * @category Messages
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!installingResources) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				event.getRepeatCount();
			}
			// Repeats of volume up, volume down and home are ignored, so holding a volume key moves
			// one 0.1 step. The level is clamped to [0, 1].
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getRepeatCount() == 0) {
				volume = Math.min(volume + 0.1f, 1.0f);
				if (mpArene != null) {
					mpArene.setVolume(volume, volume);
				}
				if (mpMenu != null) {
					mpMenu.setVolume(volume, volume);
				}
				// The native level is updated only when both players exist.
				if (mpArene != null && mpMenu != null) {
					JNICall.moi.nativeSetVolume(volume);
				}
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getRepeatCount() == 0) {
				volume = Math.max(volume - 0.1f, 0.0f);
				if (mpArene != null) {
					mpArene.setVolume(volume, volume);
				}
				if (mpMenu != null) {
					mpMenu.setVolume(volume, volume);
				}
				if (mpArene != null && mpMenu != null) {
					JNICall.moi.nativeSetVolume(volume);
				}
			} else if (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0) {
				Quit();
			} else {

				JNICall.moi.nativeKeyDown(keyCode);
			}
		}
		// Always consumes the key, so the system never handles back or the volume keys.
		return true;
	}

	/**
	 * This method stops the music and quits the application
	 * 
	 * @category Messages
	 */

	public void Quit() {

		// Players are stopped before their references are dropped. System.exit then ends the
		// process, so all static state is rebuilt on the next start.
		if (mpArene != null)
			mpArene.stop();
		if (mpMenu != null)
			mpMenu.stop();

		mpMenu = null;
		mpArene = null;

		JNICall.moi.nativeQuit();
		finish();
		System.exit(2);
	};

	/**
	 * This method plays the music of the menu or of the arena
	 * 
	 * @category Messages
	 * @param morceau
	 */

	public void PlayMusic(String morceau) {
		// Any name other than "menu" selects the arena track.
		if (morceau.contentEquals("menu")) {
			if (mpMenu != null) {
				mpMenu.start();
			}
		} else {
			if (mpArene != null) {
				mpArene.start();
			}
		}
	}

	/**
	 * This method stops playing music
	 * 
	 * @category Messages
	 * @param morceau
	 */

	public void StopMusic(String morceau) {
		if (morceau.contentEquals("menu")) {
			if (mpMenu != null) {
				mpMenu.pause();
			}
		} else {
			if (mpArene != null) {
				mpArene.pause();
			}
		}
	}

	/**
	 * Copy an asset file to the files directory of the application
	 * 
	 * @category Messages
	 * @param filename
	 * @return true once the file is copied
	 * @throws IOException
	 */
	public boolean Copy(String filename) throws IOException {
		synchronized (modeLock) {

			InputStream in = null;
			OutputStream out = null;
			try {

				// open the files for reading and writing
				in = this.getAssets().open(filename);
				// The target mirrors the asset path under getFilesDir(), where run() makes the
				// folders and the version file is read, with ".mp2" renamed to ".bin". Parent
				// folders are not created here. modeLock lets only one copy run at a time.
				out = new FileOutputStream(getFilesDir() + "/"
						+ filename.replace(".mp2", ".bin"));

				// now read all from the buffer and write all to the out file,
				// which results in copying
				byte[] buf = new byte[1024];
				int len;
				// read() returns -1 at end of stream, which stops the loop.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				return true;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				// terminate, also when the copy failed
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
		}
	}

	/**
	 * This method performs a CheckSum
	 * 
	 * @category Messages
	 * @return checksum
	 */
	public long Checksum() {

		long checksum = 0;
		FileInputStream file;
		try {
			// Every byte read through CheckedInputStream updates the CRC32, so the value is taken
			// only after the whole file is consumed. It stays 0 if reading fails.
			file = new FileInputStream("/data/data/com.vallenex.mybrute/lib/libmybrute.so");
			CheckedInputStream check = new CheckedInputStream(file, new CRC32());
			BufferedInputStream in = new BufferedInputStream(check);
			while (in.read() != -1) {

			}
			in.close();
			checksum = check.getChecksum().getValue();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return checksum;
	}

	/**
	 * This method send email with Intent
	 * 
	 * @category Messages
	 * @param title
	 * @param content
	 */
	public void SendEmail(String title, String content) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("image/jpg");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
		sendIntent.putExtra(Intent.EXTRA_EMAIL, "");
		try {
			AssetManager localAssetManager = this.getApplicationContext()
					.getAssets();
			InputStream inStream = localAssetManager
					.open("resources/textures/artwork_labrute03_iphone.jpg");

			byte[] buffer = new byte[4096];
			int bytesRead;
			// The image is copied to app storage on external media so the mail app can attach it
			// by file URI.
			File extStore = Environment.getExternalStorageDirectory();
			File extStore2 = new File(extStore, "Android");
			File extStore3 = new File(extStore2, "data");
			File extStore4 = new File(extStore3, this.getPackageName());
			File extStore5 = new File(extStore4, "files");
			if (!extStore5.exists()) {
				extStore5.mkdirs();
			}
			OutputStream myOutput = new FileOutputStream(new File(extStore5,
					"imgpromo.jpg"));
			while ((bytesRead = inStream.read(buffer)) != -1)
				myOutput.write(buffer, 0, bytesRead);
			inStream.close();
			myOutput.close();

			sendIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(extStore5, "imgpromo.jpg")));
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// In finally, so the chooser opens even if the image copy fails, then without an
			// attachment.
			startActivity(Intent.createChooser(sendIntent, "Email:"));
		}

	}

}
