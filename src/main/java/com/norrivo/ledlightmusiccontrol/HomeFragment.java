/*
 * Shows the saved controller list in a grid, checks whether each entry can be reached on the
 * network, and lets the user open, add, edit, delete or discover controllers. The grid adapter
 * wraps the list from MyApplication.getControllerList(). Changes made here are written into that
 * list, followed by notifyDataSetChanged and, for additions and removals, saveControllerList.
 * refreshCurrentOnlineStatus resets every entry, then ControllerGetStatus sends a
 * protocol-specific query whose asynchronous callbacks look the controller up again by IP and set
 * it OnLine or OffLine. Network scan replies come back through packetReceived, which builds a
 * controller from the reply and merges it into the list by IP in AddOrRefresh.
 */
package com.norrivo.ledlightmusiccontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrivo.ledlightmusiccontrol.MH.DeviceDiscover;
import com.norrivo.ledlightmusiccontrol.MH.IOnTaskCancel;
import com.norrivo.ledlightmusiccontrol.MH.IPacketReceived;
import com.norrivo.ledlightmusiccontrol.MH.MHController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the callback target for two other classes: ControllerEditFragment reports finished
 * edits through EditFinished, and DeviceDiscover reports scan replies through packetReceived, both
 * by being handed this.
 */
public class HomeFragment extends Fragment
					      implements OnEditFinished, IPacketReceived {

	/**
	 * Set in onCreateView; every status callback, menu handler and merge goes through it, so
	 * refreshCurrentOnlineStatus and ControllerGetStatus must not run before the view exists.
	 */
	private ControllersAdapter adapter;
	private static final String LLM_CONTROLLER_LIST = "LLMControllerList";
	
	/**
	 * Holds the list it was given by reference, so items added to or removed from that list appear
	 * after notifyDataSetChanged; getItemId returns 0 for every row, and rows are found by IP
	 * through findByIP.
	 */
	public class ControllersAdapter extends BaseAdapter {

		private ArrayList<LLMController> list;
		private Context context;
		
		ControllersAdapter(Context context, ArrayList<LLMController> list)
        {
        	this.list=list;
			this.context = context;
        }
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// A position at or past the end gives null instead of an exception, e.g. position 3 on
			// a three-item list.
			return list.size()>position?list.get(position):null;
		}

		/**
		 * Linear scan with an exact string comparison that returns the first match, so a second
		 * entry with the same IP is never found; the network callbacks close their sender and stop
		 * when this returns null.
		 */
		public LLMController findByIP(String ip) {
			for (int i=0;i<list.size();i++){
				if (list.get(i).getIpAddress().equals(ip))
					return list.get(i);
			}
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 // A recycled row view is reused as it is; only when none is supplied is a new row
			 // inflated.
			 if (convertView == null)
				 convertView = getActivity().getLayoutInflater().inflate(R.layout.controller_item, null);
			    
			 LLMController controller = (LLMController)getItem(position);
		    	
			 TextView t=(TextView) convertView.findViewById(R.id.controller_name);
			 t.setText(controller.getName());
			 
			 t=(TextView) convertView.findViewById(R.id.ip_address);
			 t.setText(controller.getIpAddress());
			 
			 t=(TextView) convertView.findViewById(R.id.controller_type);
			 t.setText(controller.getControllerType().toString());
			
			 View v = convertView.findViewById(R.id.online_status);
			    
			 // Unknown clears the indicator to transparent, while OnLine and OffLine go through
			 // setBackground, which picks a green or red circle.
			 if (controller.getCurrentOnlineStatus() == OnLineStatus.Unknown){
				 v.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
			 }
			 else{
				 setBackground(convertView, controller.getCurrentOnlineStatus());
			 }
			    
			 return convertView;
		}
		
		private void setBackground(View view, OnLineStatus status) {
			// While the fragment is not visible, no circle is drawn, so a recycled row keeps the
			// indicator background it had before.
			if (!isVisible())
				return;
			
			Drawable shape;
			View v = view.findViewById(R.id.online_status);
			if (status == OnLineStatus.OnLine)
	        	shape = getDrawable(getActivity(), R.drawable.green_circle);
			else 
				shape = getDrawable(getActivity(), R.drawable.red_circle);
	        
	        // View.setBackground only exists from Jelly Bean on, so older releases use
	        // setBackgroundDrawable.
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	            v.setBackgroundDrawable(shape);
	        } 
	        else {
	            v.setBackground(shape);
	        }
		}
	}

	public HomeFragment() {
		// Retaining the instance keeps this fragment object across configuration changes;
		// setHasOptionsMenu is needed for onCreateOptionsMenu to be called.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		    	
    	// A fresh adapter is built on each view creation, over the list returned by
    	// MyApplication.getControllerList().
    	adapter=new ControllersAdapter(getActivity(), MyApplication.getControllerList()); 
		
		View view = inflater.inflate(R.layout.fragment_home, container, false);
    	
    	final GridView controllerList = (GridView)view.findViewById(R.id.controllerList);
    	// Makes a long press on a grid item open the menu built in onCreateContextMenu.
    	registerForContextMenu(controllerList);
    	controllerList.setAdapter(adapter);
    	
    	controllerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index,
					long arg3) {
		    	FragmentTransaction tr = getActivity().
			        	getSupportFragmentManager().
			        	beginTransaction();
		    	
		    	LLMController controller = (LLMController) adapter.getItem(index);
				// Only OnLine opens a control screen; both Unknown and OffLine show the offline
				// toast, so a tap before the probe answers is refused.
				if (controller.getCurrentOnlineStatus() != OnLineStatus.OnLine){
					Toast t = Toast.makeText(getActivity(), "Controller is offline", Toast.LENGTH_LONG);
					t.show();
				}
				else{
					// Both fragment classes are cast to iCommandSender to receive the tapped
					// controller.
					Fragment f;
					// MH_RGB opens MHFragment; a demo controller gets a demo MHController built
					// from its demo device type first, because refreshCurrentOnlineStatus cleared
					// it and demo entries are never probed.
					if (controller.getControllerType() == ControllerType.MH_RGB){
						if (controller.isDemoMode())
							controller.setMHController(MHController.getDemo(controller.getDemoMhDeviceType().getValue()));
						f = new MHFragment();
					}
					else{
						f = new LLMFragment();
					}
					
					((iCommandSender)f).setController(controller);
				    tr.replace(R.id.activity_main, f);
			    	// Putting the transaction on the back stack lets Back return to this list,
			    	// which recreates the view and starts a new status refresh.
			    	tr.addToBackStack(null);
			    	tr.commit();
				}
			}
		});
    	
    	controllerList.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
    	
    	final SwipeRefreshLayout refreshLayout =(SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
        	@Override
        	public void onRefresh() {
        	  // The spinner is stopped right after the queries are sent, because the answers
        	  // arrive later through callbacks.
        	  refreshCurrentOnlineStatus();
        	  refreshLayout.setRefreshing(false);
        	}
        });
        
        // Every view creation starts a status check.
        refreshCurrentOnlineStatus();
		return view;
	}
		
	@Override
	public void onResume() {
		super.onResume();
		// Requires the host activity to be an AppCompatActivity with a support action bar.
		AppCompatActivity activity = (AppCompatActivity) getActivity();
	    ActionBar actionBar = activity.getSupportActionBar();
	    actionBar.setTitle(R.string.controllers_title);
	}

	private void refreshCurrentOnlineStatus() {
		// First pass: clears each parsed MHController and sets demo entries OnLine and all others
		// Unknown, so the rows are redrawn without stale state.
		for(int i=0;i<adapter.getCount();i++){
			LLMController controller= (LLMController)adapter.getItem(i);
			controller.setMHController(null);
			if (controller.isDemoMode())
				controller.setCurrentOnlineStatus(OnLineStatus.OnLine);
			else
				controller.setCurrentOnlineStatus(OnLineStatus.Unknown);
		}
		adapter.notifyDataSetChanged();

    	// Second pass runs only with a network and probes only entries still Unknown, so demo
    	// entries are skipped; without a network the rows stay Unknown and isNetworkAvailable
    	// shows its toast.
    	if (isNetworkAvailable(getActivity())) {
	    	for(int i=0;i<adapter.getCount();i++){
				LLMController controller= (LLMController)adapter.getItem(i);
	    		if (controller.getCurrentOnlineStatus()== OnLineStatus.Unknown)
	    			ControllerGetStatus(controller);
	    	}
    	}
	}

	/**
	 * Picks one of three protocols: MH_RGB uses the MH CommandSender with a status query followed
	 * by a clock command; LLM controllers below version 0.4, or one fixed host name, use
	 * CommandSender.DetectOnlineStatus; all others use LLMCommandSender. Each callback finds the
	 * controller again by the reply's IP rather than using item, so an entry no longer in the list
	 * is ignored.
	 */
	private void ControllerGetStatus(final LLMController item) {
		if (item.getControllerType() == ControllerType.MH_RGB){
			Log.d("Get status", "Device MH type start detect: " + item.getIpAddress());
						
			// The sender is final so the nested callbacks can close it; after a status reply the
			// same sender also carries the clock command.
			final com.norrivo.ledlightmusiccontrol.MH.CommandSender sender = new com.norrivo.ledlightmusiccontrol.MH.CommandSender (item.getIpAddress(), 2);
	        // The length comes from CommandType.GetCommandLength; only bytes 0 to 2 are set, and
	        // any later bytes keep Java's default of zero.
	        byte data[] = new byte[com.norrivo.ledlightmusiccontrol.MH.CommandType.GetCommandLength(com.norrivo.ledlightmusiccontrol.MH.CommandType.GetStatus)];
	        data[0]=(byte) com.norrivo.ledlightmusiccontrol.MH.CommandType.GetStatus.getValue();
	        data[1]=-118;
	        data[2]=-117;
	        
	        int answLength = com.norrivo.ledlightmusiccontrol.MH.CommandType.GetAnswerLength(com.norrivo.ledlightmusiccontrol.MH.CommandType.GetStatus);
			
			sender.SendCommand(data, answLength, 
	        		new IPacketReceived(){
						@Override
						public void packetReceived(String ip, byte[] response) {
							final LLMController controller = adapter.findByIP(ip);
							if (controller == null){
								sender.Close();
								return;
							}
							
							// An empty reply counts as offline, the same as the timeout path in
							// the cancel callback.
							if (response.length == 0){
								Log.d("Get status", "Device type status - offline response.length = 0 " + controller.getIpAddress());
								controller.setCurrentOnlineStatus(OnLineStatus.OffLine);
								adapter.notifyDataSetChanged();
								sender.Close();
							}
							else{
								// The row is marked online and redrawn before the reply is parsed
								// with MHController.parse.
								controller.setCurrentOnlineStatus(OnLineStatus.OnLine);
								adapter.notifyDataSetChanged();					
								controller.setMHController(MHController.parse(response));
								
								Log.d("Get status", String.format("Device: %s type: %s deviceType: %d", 
										controller.getIpAddress(), controller.getControllerType().toString(), controller.getMhDeviceType()));
					
								// The clock command is filled from the phone's current local time,
								// and the year is sent as YEAR minus 2000.
								Calendar c = Calendar.getInstance(); 
								
								byte dtMsg[]=new byte[com.norrivo.ledlightmusiccontrol.MH.CommandType.GetCommandLength(com.norrivo.ledlightmusiccontrol.MH.CommandType.SetClock)];
						        dtMsg[0]=(byte) com.norrivo.ledlightmusiccontrol.MH.CommandType.SetClock.getValue();
						        dtMsg[1]=20;
						        dtMsg[2]=(byte) (c.get(Calendar.YEAR)-2000);
						        // Calendar.MONTH is zero-based (January is 0), so one is added
						        // to send 1 to 12; DAY_OF_WEEK below runs 1 (Sunday) to 7.
						        dtMsg[3]=(byte) (c.get(Calendar.MONTH) + 1);
						        dtMsg[4]=(byte) (c.get(Calendar.DAY_OF_MONTH));
						        dtMsg[5]=(byte) c.get(Calendar.HOUR_OF_DAY);
						        dtMsg[6]=(byte) c.get(Calendar.MINUTE);
						        dtMsg[7]=(byte) c.get(Calendar.SECOND);
						        dtMsg[8]=(byte) c.get(Calendar.DAY_OF_WEEK);
						        dtMsg[9]=(byte) 0;
						        dtMsg[10]=(byte) 15;
						        
						        int answLength = com.norrivo.ledlightmusiccontrol.MH.CommandType.GetAnswerLength(com.norrivo.ledlightmusiccontrol.MH.CommandType.SetClock);
						        
							    // A clock reply only closes the sender and its content is not
							    // read; a clock timeout instead marks the controller OffLine, even
							    // though it answered the status query.
							    sender.SendCommand(dtMsg, answLength, new IPacketReceived () {
									@Override
									public void packetReceived(String ip,
											byte[] response) {
										sender.Close();
									}
								},
								new IOnTaskCancel () {
									@Override
									public void OnTaskCancel(String ip) {
										final LLMController controller = adapter.findByIP(ip);
										if (controller == null){
											sender.Close();
											return;
										}
			
										Log.d("Get status", "Device type status - offline set datetime failed " + controller.getIpAddress());
										controller.setCurrentOnlineStatus(OnLineStatus.OffLine);
										adapter.notifyDataSetChanged();
										sender.Close();
									}
								});
							}
						}}, new IOnTaskCancel(){
							@Override
							public void OnTaskCancel(String ip) {
								final LLMController controller = adapter.findByIP(ip);
								if (controller == null){
									sender.Close();
									return;
								}
								
								Log.d("Get status", "Device type status - offline controller no response " + controller.getIpAddress());
								controller.setCurrentOnlineStatus(OnLineStatus.OffLine);
								adapter.notifyDataSetChanged();
								sender.Close();
							}});
		} 
		else if (item.getVersion() < 0.4F || item.getIpAddress().equalsIgnoreCase("llmemulator.example")){
				// old devices
				Log.d("Get status", "Device LLM (V<=0.4) type start detect: " + item.getIpAddress());
				
				// Uses the shared CommandSender instance, which reports the resulting status
				// through onRequestFinished; the status is applied only if that IP is still
				// listed.
				CommandSender.getInstance().DetectOnlineStatus(getActivity(), item.getIpAddress(), item.isSecurity(),
						new OnlineStatusCallback() {
							@Override
							public void onRequestFinished(final String item_ip, OnLineStatus newStatus) {
								LLMController controller = adapter.findByIP(item_ip);
								
								if (controller != null){
									controller.setCurrentOnlineStatus(newStatus);
									adapter.notifyDataSetChanged();
								}
							}
						});
				
		} else {
			Log.d("Get status", "Device LLM type start detect: " + item.getIpAddress());
			
			final LLMCommandSender sender = new LLMCommandSender(item.getIpAddress(), 2);
	        // The expected 13 bytes match the layout read below: 3 version characters, 6 MAC
	        // characters, then mode, red, green and blue at one byte each (3 + 6 + 4 = 13).
	        byte msg[]= {(byte)CommandType.GetOnlineStatus.getValue(), 2};
	        int answLength = 13;
	        sender.SendCommand(msg, answLength, new IPacketReceived(){
				@Override
				public void packetReceived(String ip, byte[] response) {
					LLMController controller = adapter.findByIP(ip);
					if (controller == null){
						sender.Close();
						return;
					}
					
					if (response.length == 0){
						Log.d("Get status", "Device type status - offline response.length = 0 " + controller.getIpAddress());
						controller.setCurrentOnlineStatus(OnLineStatus.OffLine);
						adapter.notifyDataSetChanged();
						
						sender.Close();
						return;
					}
					
					// The sender is closed as soon as a non-empty reply is in, before any parsing.
					controller.setCurrentOnlineStatus(OnLineStatus.OnLine);
					adapter.notifyDataSetChanged();
					sender.Close();

					// Bytes 0 to 2 are read as text and parsed as a float, e.g. "0.5" gives 0.5,
					// and Float.valueOf throws NumberFormatException on text that is not a number;
					// bytes 3 to 8 become the MAC string.
					controller.setVersion(Float.valueOf(new String(response, 0, 3)));
					controller.setMacAddress(new String(response, 3, 6));
					if (controller.getLLMControllerStatus() == null)
						controller.setLLMControllerStatus(new LLMControllerStatus());
					// Masking with 0xFF turns a signed byte into 0 to 255, e.g. byte -1 becomes
					// 255.
					controller.getLLMControllerStatus().setMode((0xFF & response[9]));
					controller.getLLMControllerStatus().setRed(0xFF & response[10]);
					controller.getLLMControllerStatus().setGreen(0xFF & response[11]);
					controller.getLLMControllerStatus().setBlue(0xFF & response[12]);
					
					Log.d("Get status", String.format("LLM Device: %s type: %s version: %.1f mode: %d ", controller.getIpAddress(), 
															controller.getControllerType().toString(), controller.getVersion(), controller.getLLMControllerStatus().getMode()));
				}}, new IOnTaskCancel(){
					@Override
					public void OnTaskCancel(String ip) {
						LLMController controller = adapter.findByIP(ip);
						if (controller == null){
							sender.Close();
							return;
						}
						
						Log.d("Get status", "Device type status - offline controller no response " + controller.getIpAddress());
						controller.setCurrentOnlineStatus(OnLineStatus.OffLine);
						adapter.notifyDataSetChanged();
						
						sender.Close();
					}});
		}
	}

	/**
	 * Any active network that is connected or connecting counts; when there is none, the toast is
	 * shown here, so callers only need to check the result.
	 */
	private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean res = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        
        if (!res){
	    	Toast t = Toast.makeText(getActivity(), "There is currently no WiFi connection", Toast.LENGTH_LONG);
	    	t.show();
        }
        
        return res;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the grid gets this menu, and the item ids 0 and 1 are what onContextItemSelected
		// branches on.
		if (v.getId() == R.id.controllerList) {				
			menu.setHeaderTitle("Controller management");
			menu.add(Menu.NONE, 0, 0, "Edit");
			menu.add(Menu.NONE, 1, 1, "Delete");
		}
		else
		{
			super.onCreateContextMenu(menu,v,menuInfo);	
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.add_controller, menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// Scan starts discovery; add opens the edit screen with an empty controller.
		if (item.getItemId() == R.id.menu_scan_network) {
        	ScanNetwork();
        	result = true;
		}
		else if (item.getItemId() == R.id.menu_add_controller) {
	    	FragmentTransaction tr = getActivity().
	    							 getSupportFragmentManager().
	    							 beginTransaction();
	    	ControllerEditFragment f = new ControllerEditFragment();
	    	// isNew is true and this is the callback, so EditFinished appends the controller to
	    	// the list when editing ends.
	    	f.setController(new LLMController(), true, this);
	    	tr.replace(R.id.activity_main, f);
	    	tr.addToBackStack(null);
	    	tr.commit();
        	result = true;
		}
		else{
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
	    // info.position is the long-pressed grid position and is used as an index into both the
	    // adapter and MyApplication.getControllerList().
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    int menuItemIndex = item.getItemId();
	    final int index = info.position;

	    // edit controller
	    if (menuItemIndex == 0){
	    	FragmentTransaction tr = getActivity().
				    				 getSupportFragmentManager().
				    				 beginTransaction();
	    	ControllerEditFragment f = new ControllerEditFragment();
	    	f.setController((LLMController) adapter.getItem(index), false, this);
	    	tr.replace(R.id.activity_main, f);
	    	tr.addToBackStack(null);
	    	tr.commit();
	    }
	    // delete controller
	    else{
	    	AlertDialog dialog = new AlertDialog.Builder(getActivity()).
				    		setTitle("Delete").
				    		setMessage("Do you want to delete controller \"" + MyApplication.getControllerList().get(index).getName() + "\"\"").
				    		setIcon(android.R.drawable.ic_delete).
				    		setPositiveButton("Delete",  new DialogInterface.OnClickListener() {
				    			@Override
				    		    public void onClick(DialogInterface dialog, int whichButton) {
				    				// The index was captured when the menu item was chosen, so
				    				// confirming removes whatever sits at that position, then
				    				// redraws the grid and saves the list.
				    				MyApplication.getControllerList().remove(index);
				    				adapter.notifyDataSetChanged();
				    				MyApplication.saveControllerList();
				    		    	Toast t = Toast.makeText(getActivity(), "Controller was deleted", Toast.LENGTH_LONG);
				    		    	t.show();
				    		        dialog.dismiss();
				    		    }
				    		}).
				    		setNegativeButton("cancel",  new DialogInterface.OnClickListener() {
				    			@Override
				    		    public void onClick(DialogInterface dialog, int whichButton) {
				    		        dialog.dismiss();
				    		    }
				    		}).
				    		create();
	    		dialog.show();
	    }
	    
	    return true;
	}

	/**
	 * Lollipop and later use ContextCompat.getDrawable, and older releases use
	 * Resources.getDrawable(int).
	 */
	private static final Drawable getDrawable(Context context, int id) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        return ContextCompat.getDrawable(context, id);
	    }
	    return context.getResources().getDrawable(id);

	}

	@Override
	public void EditFinished(LLMController controller, boolean isNew) {
		if (isNew)
			MyApplication.getControllerList().add(controller);
		controller.setCurrentOnlineStatus(OnLineStatus.Unknown);
		adapter.notifyDataSetChanged();
		MyApplication.saveControllerList();
	}

	/**
	 * Starts two discoveries that both report replies to packetReceived: StartDiscoverMH for MH
	 * devices, and a one-byte 'D' broadcast on port 10002 for the others.
	 */
	private void ScanNetwork() {
		if (!isNetworkAvailable(getActivity()))
			return;
		
		Toast t = Toast.makeText(getActivity(), "Network scan started ...", Toast.LENGTH_SHORT);
    	t.show();

    	// Discover MH device
    	DeviceDiscover ddMH = new DeviceDiscover(this);
    	ddMH.StartDiscoverMH();

    	//Discover Arduino and other LLM
    	DeviceDiscover ddArduino = new DeviceDiscover(this);
    	byte data[]= {'D'};
    	ddArduino.Start(data, 10002);
	}

	@Override
	public void packetReceived(String ip, byte[] data) {
		// Empty replies are dropped before any parsing.
		if (data.length == 0)
			return;
		String s = new String(data, 0, data.length);
    	if ((data.length >= 10) && (data[0] == 'L') && (data[1] == 'L') && (data[2] == 'M')){
    		// we found LLM controller: type at offset 6, version at offsets 7..9
    		
    		s = new String(data, 6, 1);
    		
    		LLMController controller = new LLMController();
    		// The type letter maps L to FLIGHTLIGHT, M to MUSICBOX and W to WhiteStrip; any other
    		// letter logs and drops the reply.
    		if (s.equals("L")){
    			controller.setControllerType(ControllerType.FLIGHTLIGHT);
    		}
    		else if (s.equals("M")){
    				controller.setControllerType(ControllerType.MUSICBOX);
    		}
    		else if (s.equals("W")){
				controller.setControllerType(ControllerType.WhiteStrip);
		    }
		    else{
		    	Log.d("Scan", "Receive unknown data from LLM Controller by address: " + ip);
		    	return;
		    }
    			
    		controller.setVersion(Float.valueOf(new String(data, 7, 3)));
    		
    		// Only a reply of exactly 26 bytes carries a MAC, read as text from bytes 20 to 25.
    		if (data.length == 26)
    			controller.setMacAddress(new String(data, 20, 6));
    		
    		// A discovered controller is named after its IP and marked secure, RGB and OnLine.
    		controller.setName(ip);
    		controller.setIpAddress(ip);
    		controller.setSecurity(true);
    		controller.setLightColorType(LightColorType.RGB);
    		controller.setCurrentOnlineStatus(OnLineStatus.OnLine);
    		
    		AddOrRefresh(controller);
    	}
    	else{
    		// Any other reply is read as comma-separated text with two or three fields: a dotted
    		// IPv4 address, then a 12-hex-digit MAC; the new controller still takes the sender's
    		// ip, not the first field.
    		String mh[] = s.split(",");
    		if (mh != null && (mh.length >= 2 && mh.length <= 3) && ValidateIP(mh[0]) && ValidateMacAddress(mh[1])){
	    		LLMController controller = new LLMController();
	    		controller.setControllerType(ControllerType.MH_RGB);
	    		controller.setName(ip);
	    		controller.setIpAddress(ip);
	    		controller.setSecurity(true);
	    		controller.setLightColorType(LightColorType.RGB);
	    		controller.setCurrentOnlineStatus(OnLineStatus.OnLine);
	    		
	    		AddOrRefresh(controller);
    		}
    		else{
    			// The two fixed strings are ignored silently, and anything else is logged as
    			// unknown.
    			if (!s.equals("HF-A11ASSISTHREAD")){
    				if (!s.equals("D")) // ignore own device broadcast packet
    					Log.d("Scan", "Unknown device: " + s);
    			}
    		}
    	}
	}

	/**
	 * Merges by IP. An existing entry keeps its name and other data, gets the new type and, only
	 * when the type changed, the new security and colour type; the list is saved in either case. A
	 * new entry is appended, saved and probed at once through ControllerGetStatus.
	 */
	private void AddOrRefresh(final LLMController controller) {
		boolean exists=false;
		for (LLMController ctrl: MyApplication.getControllerList()){
    		if (ctrl.getIpAddress().equals(controller.getIpAddress())){
    			exists=true;
    			if (ctrl.getControllerType() != controller.getControllerType()){
    				ctrl.setControllerType(controller.getControllerType());
    				// update properties
    				ctrl.setSecurity(controller.isSecurity());
    				ctrl.setLightColorType(controller.getLightColorType());
    			}
    			ctrl.setControllerType(controller.getControllerType());
    			adapter.notifyDataSetChanged();
    			MyApplication.saveControllerList();
    			break;
    		}
    	}
    	
    	if (!exists){
	    	MyApplication.getControllerList().add(controller);
	    	adapter.notifyDataSetChanged();
	    	MyApplication.saveControllerList();
	    	ControllerGetStatus(controller);
    	}
	}
	
	private boolean ValidateIP(String ip) {
		Pattern p = Pattern.compile("\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b");
		Matcher matcher = p.matcher(ip);
		return matcher.matches();
    }
	
	private boolean ValidateMacAddress(String mac) {
		boolean valid = false;
		// After trimming, exactly 12 hex digits in either case are required, with no separators,
		// so a colon-separated form of 17 characters fails; the loop stops at the first character
		// that is not hex.
		String str = mac.trim();
		if(str.length()==12) {
            char[] macCharArray = new char[12];
            str.getChars(0, 12, macCharArray, 0);
            valid = true;
            for (int i=0;i<macCharArray.length && valid; i++ ) {
            	if((macCharArray[i]<'0' || macCharArray[i]>'9') && (macCharArray[i]<'A' || macCharArray[i]>'F') && (macCharArray[i]<'a' || macCharArray[i]>'f'))
            		valid = false;
            }
        }
		return valid;
    }
}
