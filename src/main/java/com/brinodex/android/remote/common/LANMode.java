/*
 * Finds a client on the local network by SSDP and pairs with it, using a three-step state machine.
 * A single Taskable is run over and over: each run of runTask moves curState from NONE to
 * DISCOVERED by searching, then from DISCOVERED to PAIRED by pairing and saving the record. After
 * each run, onTaskDone either starts the next run or, once paired, calls the callback. The chosen
 * client is kept in pairedClient, and its address is saved as the server setting before the
 * pairing run starts.
 */
package com.brinodex.android.remote.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brinodex.android.remote.web.UTApp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;

public class LANMode {

	/**
	 * States only move forward and are never reset, so once an instance reaches PAIRED, later runs
	 * do nothing except call the callback.
	 */
	public enum STATES { NONE, DISCOVERED, PAIRED };
	
	private Context ctx;
	private ProgressDialog pd = null;
	private Util.Callback cb = null;
	private PairingRecordAdapter adapter;
	private STATES curState = STATES.NONE;
	/**
	 * Filled by the NONE step; it holds at least one entry, because the search throws when nothing
	 * answers.
	 */
	private ArrayList<PairingRecordAdapter.PairingData> discoveredClients = null;
	/**
	 * Set in onTaskDone before the pairing run, which shows its cid and stores it.
	 */
	private PairingRecordAdapter.PairingData pairedClient = null;
	
	public LANMode(Context c, Util.Callback cb) {
		ctx = c;
		this.cb = cb;
		adapter = (PairingRecordAdapter)DBManager.getInstance().getAdapter(DBManager.ADAPTERS.PR);
	}
	
	/**
	 * Needs Wi-Fi; without it, shows a warning and starts nothing.
	 */
	public void findAndPairWithClient() {
		if (!Util.wifiEnabled(ctx)) {
			Util.showErrorDialog(ctx, "Please enable Wifi to use this feature.", Util.DLG_MODE.AD_WARN);
		} else {
			new AsyncTaskManager.Task(task).execute();
		}
	}
	
	/**
	 * The same object is passed to every Task, so curState decides what each run does.
	 */
	private AsyncTaskManager.Taskable task = new AsyncTaskManager.Taskable() {
		
		public String getName() {
			return this.getClass().getName();
		}

		public void onTaskStart() throws UTException {
			switch (curState) {
				case NONE:
					pd = ProgressDialog.show(ctx, null, "Searching for a " + StoreManager.getInstance().getString("client_name", "utorrent") + " client.", true, false);
					break;
				case DISCOVERED:
					// Reads pairedClient, which onTaskDone sets before starting a run in this
					// state.
					pd = ProgressDialog.show(ctx, null, "Pairing with client " + pairedClient.cid, true, false);					
					break;
				case PAIRED:
					break;
				default:
					break;
			}
		}

		public Util.Result runTask(AsyncTaskManager.Task task) throws UTException {
			switch (curState) {
				case NONE:
					discoveredClients = new ArrayList<PairingRecordAdapter.PairingData>(SSDPDiscoverClient());
					curState = STATES.DISCOVERED;
					break;
				case DISCOVERED:
					// Resets paths, pairs, then stores the record; an exception here leaves
					// curState at DISCOVERED, so a later run tries pairing again.
					UTApp.resetPaths(true);
					ConnectionManager.getInstance().pairWithClient();					
					adapter.insertClient(pairedClient);
					curState = STATES.PAIRED;
					break;
				case PAIRED:
					break;
				default:
					break;
			}
			return new Util.Result();
		}

		public void onTaskDone(Util.Result result) throws UTException {
			// Dismisses this run's dialog first; any branch that starts a new run gets a fresh
			// dialog from that run's onTaskStart.
			pd.dismiss();
			switch (curState) {
				case NONE:
					break; 
				case DISCOVERED:
					// With more than one client, the user picks one, and that entry's address
					// becomes the server setting before the pairing run starts; with exactly one,
					// it is chosen without asking.
					if (discoveredClients.size() != 1) {
						ArrayList<String> cids = new ArrayList<String>();
						for(PairingRecordAdapter.PairingData data:discoveredClients) {
							cids.add(data.cid);
						}
						Util.showListSelectDialog(ctx, "Select a client", cids.toArray(new String[0]), -1, new DialogInterface.OnClickListener() {
		
							public void onClick(DialogInterface dialog, int which) {
								pairedClient = discoveredClients.get(which);
								StoreManager.getInstance().putString("server", pairedClient.ip);
								new AsyncTaskManager.Task(task).execute();
							}
						});
						
						return; // dont set progress dialog since will do that in next step
					} else {
						pairedClient = discoveredClients.get(0);
						adapter.insertClient(pairedClient);
						StoreManager.getInstance().putString("server", pairedClient.ip);
						new AsyncTaskManager.Task(task).execute();
						return;
					}
				case PAIRED:
					// Reached after the pairing run; the callback receives null.
					if (cb != null) cb.handle(null);
					break;
				default:
					break;
			}
		}

		public void onTaskCancelled() {
			pd.dismiss();
			Util.popUp(ctx, "Cancelled LAN client search.");
		}

		public void onTaskError(UTException e) {
			pd.dismiss();
			Util.showErrorDialog(ctx, e.getMessage(), Util.DLG_MODE.AD_WARN);
		}
		
	};
	
    /**
     * Sends one M-SEARCH to the address and port from the settings, or the Util defaults, then
     * collects replies until a receive times out after Util.UDP_READ_TIMEOUT milliseconds. The
     * Host header always names the Util defaults, whatever the settings say.
     */
    public HashSet<PairingRecordAdapter.PairingData> SSDPDiscoverClient() throws UTException { 
    	DatagramSocket dsock = null;
    	try {
	    	StringBuilder message = new StringBuilder();
	    	message.append("M-SEARCH * HTTP/1.1\r\n");
	    	message.append("Host: " + Util.SSDP_ADDR + ":" + Util.SSDP_PORT + "\r\n");
	    	message.append("Man: \"ssdp:discover\"\r\n");
	    	message.append("ST:ut:client:service:pairing\r\n");
	    	message.append("MX:1\r\n");
	    	message.append("\r\n");
	    
	    	dsock = new DatagramSocket();
	    	dsock.setSoTimeout(Util.UDP_READ_TIMEOUT);
	    	
	    	DatagramPacket reqPacket = new DatagramPacket(message.toString().getBytes(), message.length(), InetAddress.getByName(StoreManager.getInstance().getString("ssdp_addr", Util.SSDP_ADDR)),
	    			StoreManager.getInstance().getStringAsInt("ssdp_port", Util.SSDP_PORT));
	    	dsock.send(reqPacket);
	    	
	    	int bufLen = 1024;
	    	byte[] resBuffer = new byte[bufLen];
	    	
	    	HashSet<PairingRecordAdapter.PairingData> clients = new HashSet<PairingRecordAdapter.PairingData>();
	    	
	    	// receive as many responses as possible
	    	while (true) {
				// Zeroes the buffer so that bytes from a longer earlier reply do not trail into
				// this reply's text.
				for(int i=0; i<bufLen; i++) resBuffer[i] = 0;
				DatagramPacket resPacket = new DatagramPacket(resBuffer, bufLen);
				try {
		    		dsock.receive(resPacket);
		    	} catch (SocketTimeoutException e) {
		    		// get data from db if any
		    		// add all from UDP response
		    		// remove all from db that's not in this list
		    		HashSet<PairingRecordAdapter.PairingData> dbData = adapter.getPairingRecords();
		    		// No reply before the timeout means no client was found. Otherwise, each
		    		// stored record equal to a reply takes that reply's place, and replies with no
		    		// stored match are added, so the result has one entry per reply and keeps
		    		// stored records where they exist.
		    		if (clients.isEmpty()) throw new UTException("Could not find a " + StoreManager.getInstance().getString("client_name", "utorrent") + " client on local LAN.");
		    		dbData.retainAll(clients);
		    		clients.removeAll(dbData);
		    		dbData.addAll(clients);
		    				    			    		
		    		return dbData;
		    	}
				
				Util.L.d(new String(resBuffer));
				String[] lines = new String(resBuffer).split("\r\n");
				PairingRecordAdapter.PairingData client = new PairingRecordAdapter.PairingData();
				for(String line : lines) {
					// Splits at the first colon only, so a value such as a URL keeps its own
					// colons.
					String[] parts = line.split(":", 2);
					if (parts[0].toLowerCase().trim().equals("location")) {
						// The whole value is lowercased before parsing; ip becomes host:port, with
						// a port of -1 when the URL gives none.
						String urlString = parts[1].toLowerCase().trim();
						URL url = new URL(urlString);
						Util.L.d("Discovered host-port: " + url.getHost() + ":" + url.getPort());
						client.ip = url.getHost()+":"+url.getPort(); 
					}
					if (parts[0].toLowerCase().trim().equals("usn")) {
						// The value must hold exactly one colon: USN: uuid:abc gives the sections
						// " uuid" and "abc", so cid becomes abc.
						String[] sections = parts[1].split(":");
						if (sections.length != 2) throw new UTException("SSDP discovery error");
						client.cid = sections[1];
					}					 					
				}
				
				// Replies without a location line are dropped, and contains keeps equal replies
				// from being added twice.
				if (client.ip != null && !clients.contains(client)) clients.add(client);
	    	}
    	} catch (SocketException e) {
    		throw new UTException(e);
    	} catch (UnknownHostException e) {
    		throw new UTException(e);
    	} catch (IOException e) {
    		throw new UTException(e);
    	} finally {
    		// closed on every way out: no client found, a failed send or receive, a bad reply
    		if (dsock != null) dsock.close();
    	}
    }
	
}
