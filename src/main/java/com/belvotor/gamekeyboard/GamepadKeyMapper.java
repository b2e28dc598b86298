/*
 * Learns which analog axes a controller has and maps key codes to them, and runs a root shell
 * whose input stream receives one-letter capture commands. startCapture clears the ten capture
 * slots and the timing mark, captureAxis feeds them raw values, and finishCapture ends capture and
 * opens the selection dialog. That dialog first picks the horizontal axis, and
 * showVerticalAxisDialog opens the vertical pass for the same target. ensureShell must run before
 * setCapture has any effect, because shellOutput stays null until ShellStarter fills it on another
 * thread.
 */
package com.belvotor.gamekeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.belvotor.utility.RootAccess;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class GamepadKeyMapper {
	/**
	 * Keys are scan codes and values are key codes. Codes 256–271 and 288–303 map to the same
	 * values 188–203, so one key code can come from two scan codes; isMappedKey searches values,
	 * so these duplicates do no harm.
	 */
	SparseIntArray keyCodeMap = null;
	SparseIntArray hatMap=null;
	/**
	 * Set only once a root check succeeds; while false, ensureShell repeats RootAccess.isRooted on
	 * every call.
	 */
	private boolean shellChecked=false;
	int activeAxis=-1;
	@SuppressWarnings("unused")
	private String prefix;
	Context context;
	/**
	 * volatile because ShellStarter sets it from its own thread while setCapture, stopShell and
	 * isShellRunning read it elsewhere.
	 */
	volatile DataOutputStream shellOutput = null;
	boolean shellStarting = false;
	KeyboardController service;
	public GamepadKeyMapper(KeyboardController service, String prefix) {
		this.service = service;
		context = service.getContext();
		this.prefix=prefix;
		// Linux input scan codes to Android key codes
		keyCodeMap = new SparseIntArray();
		keyCodeMap.put(2, 8);
		keyCodeMap.put(3, 9);
		keyCodeMap.put(4, 10);
		keyCodeMap.put(5, 11);
		keyCodeMap.put(6, 12);
		keyCodeMap.put(7, 13);
		keyCodeMap.put(8, 14);
		keyCodeMap.put(9, 15);
		keyCodeMap.put(10, 16);
		keyCodeMap.put(11, 7);
		keyCodeMap.put(30, 29);
		keyCodeMap.put(48, 30);
		keyCodeMap.put(46, 31);
		keyCodeMap.put(32, 32);
		keyCodeMap.put(18, 33);
		keyCodeMap.put(33, 34);
		keyCodeMap.put(34, 35);
		keyCodeMap.put(35, 36);
		keyCodeMap.put(23, 37);
		keyCodeMap.put(36, 38);
		keyCodeMap.put(37, 39);
		keyCodeMap.put(38, 40);
		keyCodeMap.put(50, 41);
		keyCodeMap.put(49, 42);
		keyCodeMap.put(24, 43);
		keyCodeMap.put(25, 44);
		keyCodeMap.put(16, 45);
		keyCodeMap.put(19, 46);
		keyCodeMap.put(31, 47);
		keyCodeMap.put(20, 48);
		keyCodeMap.put(22, 49);
		keyCodeMap.put(47, 50);
		keyCodeMap.put(17, 51);
		keyCodeMap.put(45, 52);
		keyCodeMap.put(21, 53);
		keyCodeMap.put(44, 54);
		keyCodeMap.put(71, 151);
		keyCodeMap.put(72, 152);
		keyCodeMap.put(73, 153);
		keyCodeMap.put(75, 148);
		keyCodeMap.put(76, 149);
		keyCodeMap.put(77, 150);
		keyCodeMap.put(79, 145);
		keyCodeMap.put(80, 146);
		keyCodeMap.put(81, 147);
		keyCodeMap.put(1, 111);
		keyCodeMap.put(12, 69);
		keyCodeMap.put(13, 70);
		keyCodeMap.put(53, 76);
		keyCodeMap.put(104, 92);
		keyCodeMap.put(102, 122);
		keyCodeMap.put(107, 123);
		keyCodeMap.put(109, 93);
		keyCodeMap.put(110, 124);
		keyCodeMap.put(111, 112);
		keyCodeMap.put(26, 71);
		keyCodeMap.put(27, 72);
		keyCodeMap.put(29, 113);
		keyCodeMap.put(28, 66);
		keyCodeMap.put(57, 62);
		keyCodeMap.put(51, 55);
		keyCodeMap.put(52, 56);
		keyCodeMap.put(39, 74);
		keyCodeMap.put(40, 75);
		keyCodeMap.put(41, 68);
		keyCodeMap.put(43, 73);
		keyCodeMap.put(42, 59);
		keyCodeMap.put(54, 60);
		keyCodeMap.put(56, 57);
		keyCodeMap.put(100, 58);
		keyCodeMap.put(74, 156);
		keyCodeMap.put(78, 157);
		keyCodeMap.put(82, 144);
		keyCodeMap.put(83, 158);
		keyCodeMap.put(55, 155);
		keyCodeMap.put(96, 160);
		keyCodeMap.put(98, 154);
		keyCodeMap.put(115, 24);
		keyCodeMap.put(59, 131);
		keyCodeMap.put(60, 132);
		keyCodeMap.put(61, 133);
		keyCodeMap.put(62, 134);
		keyCodeMap.put(63, 135);
		keyCodeMap.put(64, 136);
		keyCodeMap.put(65, 137);
		keyCodeMap.put(66, 138);
		keyCodeMap.put(67, 139);
		keyCodeMap.put(68, 140);
		keyCodeMap.put(87, 141);
		keyCodeMap.put(88, 142);
		keyCodeMap.put(103, 19);
		keyCodeMap.put(108, 20);
		keyCodeMap.put(105, 21);
		keyCodeMap.put(106, 22);
		keyCodeMap.put(304, 96);
		keyCodeMap.put(305, 97);
		keyCodeMap.put(306, 98);
		keyCodeMap.put(307, 99);
		keyCodeMap.put(308, 100);
		keyCodeMap.put(309, 101);
		keyCodeMap.put(310, 102);
		keyCodeMap.put(311, 103);
		keyCodeMap.put(312, 104);
		keyCodeMap.put(313, 105);
		keyCodeMap.put(314, 109);
		keyCodeMap.put(315, 108);
		keyCodeMap.put(316, 110);
		keyCodeMap.put(317, 106);
		keyCodeMap.put(318, 107);
		keyCodeMap.put(256, 188);
		keyCodeMap.put(257, 189);
		keyCodeMap.put(258, 190);
		keyCodeMap.put(259, 191);
		keyCodeMap.put(260, 192);
		keyCodeMap.put(261, 193);
		keyCodeMap.put(262, 194);
		keyCodeMap.put(263, 195);
		keyCodeMap.put(264, 196);
		keyCodeMap.put(265, 197);
		keyCodeMap.put(266, 198);
		keyCodeMap.put(267, 199);
		keyCodeMap.put(268, 200);
		keyCodeMap.put(269, 201);
		keyCodeMap.put(270, 202);
		keyCodeMap.put(271, 203);
		keyCodeMap.put(288, 188);
		keyCodeMap.put(289, 189);
		keyCodeMap.put(290, 190);
		keyCodeMap.put(291, 191);
		keyCodeMap.put(292, 192);
		keyCodeMap.put(293, 193);
		keyCodeMap.put(294, 194);
		keyCodeMap.put(295, 195);
		keyCodeMap.put(296, 196);
		keyCodeMap.put(297, 197);
		keyCodeMap.put(298, 198);
		keyCodeMap.put(299, 199);
		keyCodeMap.put(300, 200);
		keyCodeMap.put(301, 201);
		keyCodeMap.put(302, 202);
		keyCodeMap.put(303, 203);
		
		this.hatMap=new SparseIntArray();
		hatMap.put(0, 0);
		hatMap.put(1, 1);
		hatMap.put(2, 2);
		hatMap.put(5, 3);
		axisLeftX=new AxisState(this, 0, 255);
		axisLeftY=new AxisState(this, 0, 255);
		axisRightX=new AxisState(this, 0, 255);
		axisRightY=new AxisState(this, 0, 255);
		axisLeftTrigger=new AxisState(this, 0, 255);
		axisRightTrigger=new AxisState(this, 0, 255);
		// Only the four stick axes load saved settings; the two trigger axes keep their
		// constructor values.
		axisLeftX.load(context, "pref_key_axis_left_x");
		axisLeftY.load(context, "pref_key_axis_left_y");
		axisRightX.load(context, "pref_key_axis_right_x");
		axisRightY.load(context, "pref_key_axis_right_y");
		// Ten capture slots, so an eleventh distinct axis seen during one capture is dropped.
		axes=new AxisState[10];
		for (int i=0; i<10; i++) axes[i]=new AxisState(this, 65535, -65535);
	}
	public AxisState axisLeftX;
	public AxisState axisLeftY;
	public AxisState axisRightX;
	public AxisState axisRightY;
	public AxisState axisLeftTrigger;
	public AxisState axisRightTrigger;
	AxisState[] axes;
	
	// Feeds a raw axis value into capture; the value range widens from 10 to 256 to 5120,
	// and axes that start moving within 500 ms of the first one are taken as horizontal.
	void captureAxis(int axis, long value) {
		// Slots are claimed in order, so an axis finds its own slot before it reaches any free
		// one. For example, with axis 0 in slot 0, axis 1 skips slot 0 and takes slot 1.
		for (int i=0; i<10; i++) {
			if (axes[i].code==-1) axes[i].code=axis;
			if (axes[i].code!=axis) continue;
			axes[i].track(value);
			// Each move to a wider range resets the bounds and orientation, so a slot's reading
			// reflects only its final scale. For example, a value of 300 while the deadzone is 10
			// moves the slot to 256.
			if (axes[i].deadzone==10 && (Math.abs(value)>256 || axes[i].distanceFromCenter(value)>256)) {
				axes[i].deadzone=256;
				axes[i].resetBounds();
				axes[i].orientation=-1;
			} else if (axes[i].deadzone==256 && (Math.abs(value)>5120 || axes[i].distanceFromCenter(value)>5120)) {
				axes[i].deadzone=5120;
				axes[i].resetBounds();
				axes[i].orientation=-1;
			} else if (axes[i].active && axes[i].orientation==-1) {
				long now=System.currentTimeMillis();
				// firstMoveTime is -1 only after startCapture, so the 500 ms window is measured
				// from the first axis that moves after that.
				if (firstMoveTime<0) firstMoveTime=now;
				if (now-firstMoveTime<500) axes[i].orientation=0;
				else axes[i].orientation=1;
			}
			break;
		}
	}
	
	void showVerticalAxisDialog(KeyboardController service, int targetAxis) {
		showAxisDialog(service, targetAxis, 1);
	}
	
	/**
	 * buttonAxis is 0 for the horizontal pass and 1 for the vertical pass. It matches the
	 * orientation value that captureAxis gives an axis, which is how the list knows what to star.
	 */
	final void showAxisDialog(final KeyboardController service, final int targetAxis, final int buttonAxis) {
		final Context context=service.getContext();
		final IBinder windowToken = service.getWindowToken();
		// Without the input view's window token the dialog has nothing to attach to, so the call
		// silently does nothing.
		if (windowToken==null) return;
		
		final ArrayList<String> entryList=new ArrayList<String>();
		final ArrayList<Integer> axisIndex=new ArrayList<Integer>();
		boolean hasSelection=false;
		for (int i=0; i<10; i++) {
			// The star is shown only when at least one axis counted as late. Otherwise every
			// listed axis would share orientation 0, and starring them would single nothing out.
			if (axes[i].orientation==1) {
				hasSelection=true;
				break;
			}
		}
		for (int i=0; i<10; i++) {
			if (axes[i].orientation==-1) continue;
			entryList.add((hasSelection && axes[i].orientation==buttonAxis?"*":"")+"Axis "+axes[i].code+" ("+axes[i].min+" to "+axes[i].max+") "+(axes[i].inverted?"Inverted":""));
			// axisIndex maps each list row back to its slot, since rows for unoriented slots are
			// skipped.
			axisIndex.add(i);
		}
		
		CharSequence[] entries=new CharSequence[entryList.size()];
		// The dialog is still built and shown, with only its Reset and Cancel buttons.
		if (entryList.size()==0) {
			Toast.makeText(context, "No axis detected", Toast.LENGTH_SHORT).show();
		}
		for (int i=0; i<entryList.size(); i++) {
			entries[i]=entryList.get(i);
		}
		entryList.clear();
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle("Select " + (buttonAxis==0?"Horizontal":"Vertical") + " Axis");
    	builder.setCancelable(true);
    	
    	builder.setNeutralButton("Reset", new ResetListener(this, targetAxis, buttonAxis, context, axisIndex, service));
		builder.setNegativeButton(android.R.string.cancel, null);
    	builder.setItems(entries, new AxisSelectListener(this, axisIndex, targetAxis, buttonAxis, context, service));
    	AlertDialog d = builder.create();
        
    	Window w = d.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
    	// The window token and the attached-dialog type let a window with no activity of its own
    	// show the dialog. FLAG_ALT_FOCUSABLE_IM keeps the dialog from taking over the input
    	// method.
    	lp.token = windowToken;
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        w.setAttributes(lp);
        w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        d.show();
        return;
	}
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the mapper.
	 */
	Handler handler=new MapperHandler(this);
	long holdTime=0;
	boolean capturing = false;
	long firstMoveTime = 0;
	public synchronized boolean ensureShell() {
		if (!shellChecked) shellChecked=RootAccess.isRooted();
		if (shellOutput==null && !shellStarting) {
			if (!shellChecked) return false;
			// shellOutput stays null until ShellStarter sets it, so this can return true before the
			// shell is ready; shellStarting keeps repeated calls during that time from starting
			// a second reader.
			shellStarting = true;
			new ShellStarter(this).start();
		}
		return true;
	}
	public void setCapture(boolean state, boolean exclusive) {
		Log.d("gamepad", "capture:" + state + ":"+exclusive);
		if (shellOutput!=null) {
    		try {
    			// The state and exclusive flags choose the command: true and true send c, true and
    			// false send j, and false sends r.
    			if (state) { if (exclusive) shellOutput.writeBytes("c\n"); else shellOutput.writeBytes("j\n");}
    			else shellOutput.writeBytes("r\n");
    			shellOutput.flush();
    		} catch (IOException e) {
    			
    		} catch (NullPointerException e) {
    			
    		}
    	}
	}
	public void stopShell() {
		DataOutputStream out=shellOutput;
		if (out!=null) {
			// shellOutput is cleared first, even when the write fails, so isShellRunning reports
			// false afterwards and ShellStarter takes the exit that follows as asked for.
			shellOutput=null;
			try {
				out.writeBytes("q\n");
				out.writeBytes("exit\n");
				out.flush();
			} catch (IOException e) {
			}
		}
	}
	/**
	 * Takes a key code, not a scan code. It is true if the code is any value in the scan map, or,
	 * when hardkey mapping is on, any value in the reverse hardkey map.
	 */
	public boolean isMappedKey(int keyCode) {
		return (keyCodeMap!=null && keyCodeMap.indexOfValue(keyCode)>=0)||
				(service.hardkeyMappingEnabled && service.reverseHardkeyMap!=null && service.reverseHardkeyMap.indexOfValue(keyCode)>=0);
	}
	
	public void startCapture() {
		// A second start during capture is ignored, so readings already taken are kept.
		if (capturing) return;
		for (int i=0; i<axes.length; i++) axes[i].reset();
		firstMoveTime=-1;
		capturing=true;
	}
	public void finishCapture(int buttonCode) {
		if (!capturing) return;
		capturing = false;
		// A negative code ends capture without opening the horizontal-axis dialog.
		if (buttonCode>=0) {
			showAxisDialog(service, buttonCode, 0);
		}
	}
	public boolean isShellRunning() {
		return shellOutput!=null;
	}
}
