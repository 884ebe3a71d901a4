import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Entry MIDlet. Its own thread runs the game loop, and that thread calls destroyApp once the loop
 * ends.
 */
public class DotsAndBoxes extends MIDlet implements Runnable {
   
	private Thread gameThread;
	
	// the Canvas object of the game
	public final DotsAndBoxesCanvas canvas = new DotsAndBoxesCanvas(this);
	
	// game running flag for MIDlet-Exit
	public static boolean running = true;
	
	protected final void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		
		// start game loop thread
		if (gameThread == null) {
			// startApp runs again after a pause, so the loop thread is only created on the first
			// call.
			gameThread = new Thread(this);
			gameThread.start();
		}

	}
	
	protected final void pauseApp() {
		notifyPaused();
	}
	
	protected final void destroyApp(boolean unconditional) {
		// save known devices
		BluetoothDiscovery.saveDevices("XBLU_DEVICES");
		
		// save settings
		if (canvas != null) {
			canvas.saveSettings();
		}
		
		// clean up and exit
		notifyDestroyed();
	}
	
	// game (and rendering) loop targeted for 50ms per update/frame
	// (yielding the thread if not needed to give other tasks (like the
	//  bluetooth connection) time to do their work)
	public final void run() {
		try {
			while (running) {
				// needed to avoid 100% CPU load when not needed
				if (!canvas.isShown()) {
					Thread.yield();
					continue;
				}
				long frameStart = System.currentTimeMillis();
				
				// let CPU relax before updating
				Thread.yield();
				
				// update and paint
				canvas.repaint();
				canvas.serviceRepaints();
				
				// play pending sounds
				SoundManager.flushPending();
				
				// wait for frame's end
				try {
					// Yields until 50 ms have passed since the frame began. A frame whose paint
					// took 30 ms yields for about 20 ms more.
					while (System.currentTimeMillis() - frameStart < 50) {
						// let CPU relax a bit...
						Thread.yield();
					}
				} catch (Exception e) { }

			}
			// last chance for each sound
			SoundManager.flushPending();
			
		} catch (Exception e) { }
		
		// exit midlet
		destroyApp(false);
	}

}
