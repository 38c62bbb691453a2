package com.sonyericsson.app.waterlevel.model;

import com.sonyericsson.app.waterlevel.controller.WaterLevelController;
import com.sonyericsson.app.waterlevel.midlet.WaterLevelMIDlet;
import com.sonyericsson.app.waterlevel.util.IntList;
import com.sonyericsson.app.waterlevel.util.MathUtil;
import com.sonyericsson.app.events.EventDispatcher;
import com.sonyericsson.util.PersistentStore;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

/**
 * Holds the tilt readings, mode, lock state, filters and calibration that the update thread and
 * views read.
 */
public class WaterLevelModel extends EventDispatcher 
{
	/**
	 * controller to route the tilt and actions.
	 */
	private WaterLevelController controller;
	
	/**
	 * X rotation value.
	 */
	private int tiltX;
	
	/**
	 * Y rotation value.
	 */
	private int tiltY;
	
	/**
	 * Z rotation value.
	 */
	private int tiltZ;

	/**
	 * Model update thread.
	 */
	private static Thread t;

	/**
	 * -1 means no mode has been chosen yet.
	 */
	private int mode = -1;
	private boolean paused = false;
	private boolean refreshing = false;
	private boolean locked = false;
	private boolean savedLock = false;
	private boolean metric = true;
	/**
	 * tiltXFilter is scratch space in filterValue, where it holds at most 4 entries.
	 */
	private IntList tiltXFilter = new IntList(5);
	/**
	 * filterValue keeps each of these at most 20 entries long.
	 */
	private IntList tiltYFilter = new IntList(20);
	private IntList tiltZFilter = new IntList(20);
	private IntList surfaceFilter = new IntList(20);
	private IntList angleFilter = new IntList(20);
	private IntList verticalFilter = new IntList(20);

	private AxisCalculator xAxisCalculator;
	private AxisCalculator yAxisCalculator;
	private AxisCalculator dualAxisCalculator;
	private AxisCalculator zAxisCalculator;

	private int flags;
	
	private PersistentStore config;
	
	private boolean enableCaching = true;

    /**
     * Keeps the last side while the tilt is inside the -200..200 band; it starts at 0.
     */
    private int lastSide;
	
	/**
	 * WaterLevelModel constructor.
	 */
	public WaterLevelModel() {
		super();
		
		// The thread is static and bound to the first model created. startUpdates may be called
		// only once in total, since a second Thread.start throws.
		if(t == null)
		    t = new ModelUpdateThread(this);

		xAxisCalculator = new SurfaceAngleModel();
		yAxisCalculator = new SingleAxisCalculator();
		dualAxisCalculator = new DualAxisCalculator();
		zAxisCalculator = new FortyFiveModel();
		
		// now attempt to load the preferences (if there are any!).
		try 
		{
		    // 'true' as we want to create a new if there isn't one.
			config = PersistentStore.open("SETTINGS_RMS", true); 
			
			// load the settings.
			loadSettings();
		} 
		catch (RecordStoreException e) 
		{
		    // If the store cannot be opened, config stays null, metric keeps its default true, and
		    // later saves throw RecordStoreException.
		    e.printStackTrace();
		}
	}

	public final void setController(WaterLevelController controller) {
		this.controller = controller;
	}
	
	/**
	 * Stores the (x,y,z) values of the rotation, adjusted by the calibration
	 * offsets, and notifies the listeners.
	 */
	public final void setTilt(double[] rotationVector) 
	{
		// Each value is truncated before the offset is added: 512.9 with offset -12 gives 500.
		this.tiltX = (int) rotationVector[0] + WaterLevelMIDlet.getOffsetX();
		this.tiltY = (int) rotationVector[1] + WaterLevelMIDlet.getOffsetY();
		this.tiltZ = (int) rotationVector[2] + WaterLevelMIDlet.getOffsetZ();
		// Listeners are notified on every sample.
		this.notifyListeners();
	}
	
	/**
	 * Save the modified settings to the persistent store.
	 * @param settings Hashtable containing the settings.
	 * @throws RecordStoreException if the store cannot be written.
	 */
	public final void saveSettings(Hashtable settings) throws RecordStoreException 
	{
		// Keys must be Strings; only Boolean values are stored, and others are skipped silently.
		if (this.config == null)
		    throw new RecordStoreException("Settings store is not open");
		Enumeration ke = settings.keys();
		String key = null;
		Object value = null;
		
		// traverse the keys and store the pairs in the persistent store.
		while(ke.hasMoreElements())
		{
			key = (String)ke.nextElement();
			value = settings.get(key);
			
			if(value instanceof Boolean)
			    this.config.putBoolean(key, (Boolean)value);
		}
		// Written once after all puts, then reloaded so metric reflects the saved value.
		this.config.save();
		
		this.loadSettings();
	}
	
	/**
	 * Load the settings from the persistent store.
	 * @return Hashtable containing all of the settings.
	 */
	public final Hashtable loadSettings() 
	{
		Hashtable settings = new Hashtable();
		Boolean tmp;
		// A missing MEASUREMENT_TYPE defaults to TRUE (metric) and is persisted; a failed save is
		// only printed, and the default is still used.
		if (this.config == null)
		    tmp = Boolean.TRUE;
		else if ((tmp = this.config.getBoolean("MEASUREMENT_TYPE")) == null) 
		{
            tmp = Boolean.TRUE; // Set default value to metric
            this.config.putBoolean("MEASUREMENT_TYPE", tmp);
            try 
            {
                this.config.save();
            } 
            catch (RecordStoreException e) 
            {
                e.printStackTrace();
            }
        }
		settings.put("MEASUREMENT_TYPE", tmp);
		
		metric = tmp.booleanValue();
		return settings;
	}
	
	/**
	 * Get the status of the measurement type.
	 * @return Boolean indicated whether metric is set or not.
	 */
	public final boolean isMetric() {
		return metric;
	}

	/**
	 * @return X rotation value.
	 */
	public final int getTiltX() {
		return tiltX;
	}

	/**
	 * @return Y rotation value.
	 */
	public final int getTiltY() {
		return tiltY;
	}

	/**
	 * @return Z rotation value.
	 */
	public final int getTiltZ() {
		return tiltZ;
	}

	/**
	 * @return adjusted rotation values.
	 */
	public final int[] getAngles() {
		// hash is the calculator's own results array, so the next call overwrites the returned
		// values.
		int[] hash = dualAxisCalculator.calculate(this.tiltX, this.tiltY, this.tiltZ);
		
		// 'flatten' the results.
		if (this.tiltZ < 0) 
		{
			// hash[0] goes through tiltZFilter and hash[1] through tiltYFilter; both are negated
			// when z is negative.
			hash[0] = -filterValue(hash[0], this.tiltZFilter);
			hash[1] = -filterValue(hash[1], this.tiltYFilter);
		} 
		else 
		{
			hash[0] = filterValue(hash[0], this.tiltZFilter);
			hash[1] = filterValue(hash[1], this.tiltYFilter);
		}
		return hash;
	}

	/**
	 * @return reference angles.
	 */
	public final int[] getReferenceAngles() {
		return dualAxisCalculator.getValues();
	}

	/**
	 * @return adjusted X value.
	 */
	public final int getAdjustedX() {
		int tmp;
		int returnValue;
		
		// While bit 8 is clear the previous results are reused; they stay 0 until the first
		// calculation.
		if (enableCaching && ((flags & 8) == 0)) 
		{
			tmp = xAxisCalculator.getResults()[0];
		} 
		else 
		{
			tmp = xAxisCalculator.calculate(tiltX, tiltY, tiltZ)[0];
		}

		// values within -200..200 are treated as noise.
		if (tiltX >= -200 && tiltX <= 200) 
		{
			// Inside the band the reading is not added to the filter; the last filtered value is
			// repeated, or 0 when the filter is empty.
			returnValue = angleFilter.size() == 0 ? 0 : angleFilter.last();
		} 
		else 
		{
			returnValue = filterValue(tmp, angleFilter);
		}

		return returnValue;
	}

	/**
	 * @return raw x value.
	 */
	public final int getRawX() {
		return xAxisCalculator.getValues()[0];
	}

	/**
	 * @return adjusted y value.
	 */
	public final int getAdjustedY() {
		int tmp;
		int returnValue;
		
		// Same caching and dead band as the x value, keyed on bit 0x10.
		if (enableCaching && (flags & 0x10) == 0) 
		{
			tmp = yAxisCalculator.getResults()[0];
		} 
		else 
		{
			tmp = yAxisCalculator.calculate(tiltX, tiltY, tiltZ)[0];
		}
		
		if (tiltY >= -200 && tiltY <= 200) 
		{
			returnValue = surfaceFilter.size() == 0 ? 0 : surfaceFilter.last();
		} 
		else 
		{
			returnValue = filterValue(tmp, surfaceFilter);
		}

		return returnValue;
	}

	/**
	 * @return raw y value.
	 */
	public final int getRawY() {
		return yAxisCalculator.getValues()[0];
	}

	/**
	 * @return adjusted z value
	 */
	public final int getAdjustedZ() {
		int tmp;
		int returnValue;
		
		// Same caching, keyed on bit 0x40.
		if (enableCaching && (flags & 0x40) == 0) 
		{
			tmp = zAxisCalculator.getResults()[0];
		} 
		else 
		{
			tmp = zAxisCalculator.calculate(tiltX, tiltY, tiltZ)[0];
		}

		// we don't require a counter-check here.
		if (Math.abs(tiltZ) <= Math.abs(tiltX) + Math.abs(tiltY)) 
		{
			// The filter is fed only when z does not dominate, the same test the update thread
			// uses for flags 32; otherwise the last value is held.
			returnValue = filterValue(tmp, verticalFilter);
		} 
		else 
		{
			returnValue = verticalFilter.size() == 0 ? 0 : verticalFilter.last();
		}

		return returnValue;
	}

	/**
	 * Method will take in a value and add it to the stored IntList as well
	 * as building a reference table for the list filter.
	 * @param value The new value.
	 * @param filter The list of recent values.
	 * @return The value with the smallest magnitude if the list holds at most
	 *         3 distinct values, otherwise the given value.
	 */
	private int filterValue(int value, IntList filter) {
		// Keeps a window of 20 readings. If it holds at most 3 distinct values, the one with the
		// smallest magnitude is returned, later ties winning. Example: 10, -4, 10, 4 gives 4. Any
		// exception returns the unfiltered value.
		int result = value;

		try 
		{
			if (filter.size() == 20) 
			{
				// The oldest entry is dropped before adding, so the window never exceeds 20.
				filter.removeAt(0);
			}

			// add it to the list.
			filter.add(result);

			// we will use tiltXFilter to store a temporary list of distinct
		    // values and find out whether there are more than 3.
			tiltXFilter.clear();
			for (int i = 0; i < filter.size(); i++) 
			{
				if (!tiltXFilter.contains(filter.get(i))) 
				{
					tiltXFilter.add(filter.get(i));
				}
				
				// as soon as we have more than 3 values, we have our condition and
				// can safely exit the loop.
				if (tiltXFilter.size() > 3) 
				{
					break;
				}
			}

			// find the smallest item in the list
			if (tiltXFilter.size() <= 3) 
			{
				int smallest = 0;
				for (int j = 0; j < tiltXFilter.size(); j++) 
				{
					if(Math.abs(tiltXFilter.get(j)) <= Math.abs(tiltXFilter.get(smallest)))
					    smallest = j;
				}
				result = tiltXFilter.get(smallest);
			}
		} 
		catch (Exception e) 
		{
			return result;
		}

		return result;
	}

	/**
	 * @param mode new mode to set.
	 */
	public final void setMode(int mode) {
		// A new mode always clears the lock; the controller shows the matching view before
		// listeners are notified.
		this.locked = false;
		this.mode = mode;
		if (controller != null) 
		{
			controller.showViewForKey(this.mode);
		}
		this.notifyListeners();
	}

	/**
	 * @return Paused state.
	 */
	public final boolean isPaused() {
		return this.paused;
	}

	/**
	 * @param paused new paused state.
	 */
	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * @param locked new locked state.
	 */
	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	public final boolean isLocked() {
		return this.locked;
	}

	
	/**
	 * @return True if the calculator of the current mode contains calibration data.
	 */
	public final boolean hasPending() {
		// Only modes 8, 16 and 32 carry calibration.
		boolean pending = false;
		if (this.mode == 8) {
			pending = xAxisCalculator.isEnabled();
		} else if (this.mode == 16) {
			pending = yAxisCalculator.isEnabled();
		} else if (this.mode == 32) {
			pending = dualAxisCalculator.isEnabled();
		}
		// other modes have no calibration
		return pending;
	}

	/**
	 * Reset calibration data.
	 */
	public final void applyPending() {
		if (this.mode == 8) {
			xAxisCalculator.reset();
		} else if (this.mode == 16) {
			yAxisCalculator.reset();
		} else if (this.mode == 32) {
			dualAxisCalculator.reset();
		}
	}

	/**
	 * @return current mode
	 */
	public final int getMode() {
		return mode;
	}

	/**
	 * @return 0/1 up/down depending on the model's mode.
	 */
	public final int getSide() {
		// mode 8 is based on x, every other mode on y.
		if (this.mode == 8) {
			// -200..200 is a dead band that keeps the previous side.
			if (this.tiltX > 200) 
			{
				lastSide = 0;
			} 
			else if (this.tiltX < -200) 
			{
				lastSide = 1;
			}
		} 
		else 
		{
			if (this.tiltY > 200) 
			{
				lastSide = 0;
			} 
			else if (this.tiltY < -200) 
			{
				lastSide = 1;
			}
		}
		return lastSide;
	}

	/**
	 * @return 0/1 up/down depending on the y axis.
	 */
	public final int getVerticalSide() {
		// Zero counts as down (1).
		if (this.tiltY > 0) 
		{
			return 0;
		} 
		else 
		{
			return 1;
		}
	}

	/**
	 * @param mode new filter mode.
	 */
	public final void setFilterMode(final int mode) {
		// Modes other than 8 and 16 ignore the value.
		if (this.mode == 8) {
			xAxisCalculator.setValue(mode);
		} else if (this.mode == 16) {
			yAxisCalculator.setValue(mode);
		}
	}

	/**
	 * @param basis Primary calibration value.
	 * @param auxilaryBasis Auxiliary calibration value.
	 */
	public final void setFilterValues(final int basis, final int auxilaryBasis) {
		dualAxisCalculator.setValues(basis, auxilaryBasis);
	}

	/**
	 * @param refreshing new refreshing state; the locked state is saved
	 *        when refreshing starts and restored when it ends.
	 */
	public final void setRefreshing(final boolean refreshing) {
		this.refreshing = refreshing;
		if (refreshing) 
		{
			// Calling this with true twice saves whatever lock is current at the second call.
			savedLock = this.locked;
		} 
		else 
		{
			this.locked = savedLock;
		}
	}

	/**
	 * @return the orientation flags.
	 */
	public final int getFlags() {
		return flags;
	}
	
	/**
	 * Start the model update thread.
	 */
	public final void startUpdates() {
		t.start();
	}

	/**
	 * Package accessors used by ModelUpdateThread.
	 */
	static int modeOf(WaterLevelModel model) {
		return model.mode;
	}

	static WaterLevelController controllerOf(WaterLevelModel model) {
		return model.controller;
	}

	static boolean pausedOf(WaterLevelModel model) {
		return model.paused;
	}

	static boolean refreshingOf(WaterLevelModel model) {
		return model.refreshing;
	}

	static boolean lockedOf(WaterLevelModel model) {
		return model.locked;
	}

	static int tiltZOf(WaterLevelModel model) {
		return model.tiltZ;
	}

	static int tiltXOf(WaterLevelModel model) {
		return model.tiltX;
	}

	static int tiltYOf(WaterLevelModel model) {
		return model.tiltY;
	}

	static int setFlags(WaterLevelModel model, int flags) {
		model.flags = flags;
		return flags;
	}

	static int flagsOf(WaterLevelModel model) {
		return model.flags;
	}

	/**
	 * @return the angle between |y| and |x| in degrees, rounded up.
	 */
	static double ceilAngleOf(WaterLevelModel model) {
		// Example: x = 300, y = 310 gives about 45.9, rounded up to 46.0.
		return Math.ceil(Math.toDegrees(MathUtil.atan2(Math.abs(model.tiltY),
				Math.abs(model.tiltX))));
	}

	/**
	 * @return the signed angle between y and x in degrees.
	 */
	static double angleOf(WaterLevelModel model) {
		return Math.toDegrees(MathUtil.atan2(model.tiltY, model.tiltX));
	}

	/**
	 * Adds flag 0x40; the given flag is not used.
	 */
	static int addFlag(WaterLevelModel model, int flag) {
		// Returns the updated flags.
		return model.flags |= 0x40;
	}
}
