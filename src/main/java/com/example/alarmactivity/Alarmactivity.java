/*
 * Sends an alarm through IpacsClient, either from the button or when Bluetooth discovery finds one
 * fixed device address, and shows progress by disabling the button and showing a spinner until the
 * listener reports DONE or CANCEL. Discovery repeats: when a scan finishes, AlarmManager fires a
 * private broadcast 5 s later, or 45 s later if the device was just found, and its receiver scans
 * again. mStatus is shared between the listener callback and UI code, and sendAlarm starts a
 * client only when it reads DONE or CANCEL.
 */
package com.example.alarmactivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import brimeNex.IpacsClientParameters;
import brimeNex.IpacsClientSessionHandler;
import brimeNex.brimeNex.IpacsClient;

public class Alarmactivity extends Activity implements IpacsClientSessionHandler.AlarmStatusListner {
	Button alarmButton;
	ProgressBar progressBar;
	IpacsClient client = null;
	/**
	 * Starts as DONE so the first sendAlarm proceeds; volatile because the status callback writes
	 * it from a non-UI thread.
	 */
	private volatile String mStatus = "DONE";
	private BluetoothAdapter mBtAdapter;
	/**
	 * Set when the target device is seen and cleared before each rescan; it only picks the 45 s or
	 * 5 s rescan delay and does not stop sendAlarm.
	 */
	private boolean blockBtSendAlarm = false;
	private PendingIntent pending;
	/**
	 * While false, view updates are skipped; onResume applies them.
	 */
	private boolean isInFront;
	private AlarmManager alarmManager;

	@Override
	public void onResume() 
	{
		super.onResume();

		isInFront = true;

		// A DONE or CANCEL that came while in the background left the views as they were.
		if (mStatus.equals("DONE") || mStatus.equals("CANCEL")) {
			alarmButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();

		isInFront = false;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		IntentFilter btfilter = new IntentFilter(
				"start.new.bluetoothscan");

		registerReceiver(startBtReceiver, btfilter);

		Intent newIntent = new Intent( "start.new.bluetoothscan" );

		// The same PendingIntent is scheduled after each scan and cancelled in onDestroy.
		pending = PendingIntent.getBroadcast(this, 0, newIntent, 0);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);

		registerReceiver(mReceiver, filter);

		doDiscovery();
		
		alarmButton = findViewById(R.id.alarmbutton);
		final Button cancelButton = findViewById(R.id.cancelbutton);

		progressBar = findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);

		alarmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				
				sendAlarm();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops only the most recently started client. stop() waits for its sessions to
				// end, so it runs off the UI thread; its CANCEL status updates the views.
				final IpacsClient running = client;
				if (running != null)
					new Thread(new Runnable() {
						@Override
						public void run() {
							running.stop();
						}
					}).start();
			}
		});
	}

	
	private void sendAlarm()
	{
		if (mStatus.equals("DONE") || mStatus.equals("CANCEL")) {
			IpacsClientParameters params = new IpacsClientParameters();
			params.clientCount = 1;
			params.clientDelay = 5;
			// Reads the server address from default shared preferences, with a fixed fallback
			// address.
			params.serverAdress = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("server_address", "172.17.14.93");
			params.alarmCode = "05855";
			params.alarmType = 16;
			params.randomizeAlarmType = false;

			client = new IpacsClient(Alarmactivity.this);
			client.start(1, false, params);

			if (isInFront) {
				alarmButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("action: " + action);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null) {
					return;
				}

				if(device.getName() != null)
				System.out.println("name: " + device.getName());

				String btAdress = "00:A0:96:2A:49:17";

				// Lowercasing both sides makes the address match case-insensitive.
				if (device.getAddress() != null
						&& device.getAddress().toLowerCase()
								.equals(btAdress.toLowerCase())) {

					blockBtSendAlarm = true;

					sendAlarm();

					// Stops the scan once the device is found; with the flag set, the finished
					// branch waits the longer 45 s.
					mBtAdapter.cancelDiscovery();
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {

				System.out.println("ACTION_DISCOVERY_FINISHED");

				// Both times are on the elapsedRealtime clock that ELAPSED_REALTIME_WAKEUP
				// expects: found means now + 45000 ms, not found means now + 5000 ms.
				long startTime = SystemClock.elapsedRealtime() + 5000;
				long startTimeLong = SystemClock.elapsedRealtime() + 45000;

				if (blockBtSendAlarm) {
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							startTimeLong, pending);
				} else {
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							startTime, pending);
				}
			}
		}
	};

	private final BroadcastReceiver startBtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("startBtReceiver do discovery");
			blockBtSendAlarm = false;
			doDiscovery();
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		// Receivers registered in onCreate are removed here, and the pending rescan is cancelled
		// so no broadcast arrives after destruction.
		unregisterReceiver(mReceiver);
		unregisterReceiver(startBtReceiver);
		alarmManager.cancel(pending);
	}

	private void doDiscovery() {

		// Devices without Bluetooth have no adapter
		if (mBtAdapter == null) {
			return;
		}

		// A scan already running is cancelled first so startDiscovery begins a fresh one.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		System.out.println("dodiscovery");

		mBtAdapter.startDiscovery();
	}

	@Override
	public void onAlarmStatusChanged(String status) {
		System.out.println("AlarmStatus: " + status);

		// Stored before the checks so sendAlarm and onResume see the latest status even when views
		// are not touched in the background.
		mStatus = status;

		if (status.equals("DONE")) {
			if (isInFront) {
				// Views can only be changed on the UI thread, so the update is posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alarmButton.setEnabled(true);
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		} else if (status.equals("CANCEL")) {
			if (isInFront) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alarmButton.setEnabled(true);
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		}
	}
}
